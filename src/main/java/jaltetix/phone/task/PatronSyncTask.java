/*
 * Runs a SyncTask parsed by a MessageHandler and carries a title in the inherited title field.
 */
package jaltetix.phone.task;

import android.content.Context;

import jaltetix.phone.parser.MessageHandler;
import jaltetix.phone.session.UserSession;

public class PatronSyncTask extends SyncTask {

	public PatronSyncTask(Context context, UserSession session, String action, String title) {
		super(context, session, action);
		// This is assigned only after the SyncTask constructor has already built the URL and
		// called createHandler.
		this.title = title;
	}

	@Override
	public void createHandler() {
		handler = new MessageHandler();
	}
}
