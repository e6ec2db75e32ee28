/*
 * Runs a SyncTask whose XML response is parsed by a RowListHandler, installed through
 * createHandler during SyncTask construction.
 */
package jaltetix.phone.task;

import android.content.Context;

import jaltetix.phone.parser.RowListHandler;
import jaltetix.phone.session.UserSession;

public class SettingsSyncTask extends SyncTask {

	public SettingsSyncTask(Context context, UserSession session, String action) {
		super(context, session, action);
	}

	@Override
	public void createHandler() {
		handler = new RowListHandler();
	}
}
