/*
 * Runs a SyncTask whose XML response is parsed by a HomeHandler, installed through createHandler
 * during SyncTask construction.
 */
package jaltetix.phone.task;

import android.content.Context;

import jaltetix.phone.parser.HomeHandler;
import jaltetix.phone.session.UserSession;

public class NewsSyncTask extends SyncTask {

	public NewsSyncTask(Context context, UserSession session, String action) {
		super(context, session, action);
	}

	@Override
	public void createHandler() {
		handler = new HomeHandler();
	}
}
