/*
 * Runs a SyncTask whose XML response is parsed by a MultiSectionHandler, which the SyncTask
 * constructor installs through createHandler.
 */
package jaltetix.phone.task;

import android.content.Context;

import jaltetix.phone.parser.MultiSectionHandler;
import jaltetix.phone.session.UserSession;

public class CatalogSyncTask extends SyncTask {

	public CatalogSyncTask(Context context, UserSession session, String action) {
		super(context, session, action);
	}

	@Override
	public void createHandler() {
		handler = new MultiSectionHandler();
	}
}
