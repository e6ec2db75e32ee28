/*
 * Runs a SyncTask whose response is parsed into an ApiResponse, and exposes that response's text
 * once the task has finished.
 */
package jaltetix.phone.task;

import android.content.Context;

import jaltetix.phone.parser.ApiResponse;
import jaltetix.phone.session.UserSession;

public class HistorySyncTask extends SyncTask {
	
	public HistorySyncTask(Context context, UserSession session, String action) {
		super(context, session, action);
	}
	
	@Override
	public void createHandler() {
		handler = new ApiResponse();
	}

	/**
	 * The cast relies on createHandler having installed an ApiResponse, and the text is only
	 * filled after parsing ends.
	 */
	public String getResultText() {
		return ((ApiResponse)handler).getText();
	}
}
