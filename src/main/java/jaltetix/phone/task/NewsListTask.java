/*
 * Fetches the news list XML from a fixed URL built on AppConfig.dataSource while a progress dialog
 * is shown. RowXmlHandler parses the reply into RowItem rows. On completion it dismisses the
 * dialog and then either notifies the listeners, which read getNews, or shows the network error
 * dialog.
 */
package jaltetix.phone.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import jaltetix.phone.branch.RowItem;
import jaltetix.phone.branch.RowXmlHandler;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.utils.HttpHelper;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class NewsListTask extends AsyncTask<Void, Integer, Boolean> {

	private ProgressDialog progressDialog;

	/**
	 * Starts as an empty list and is replaced by the parsed rows only on success, so a failed run
	 * leaves it empty.
	 */
	private List<RowItem> news;

	private List<LoadCallback> listeners;

	private WeakReference<Context> contextRef;

	private String url = null;

	public NewsListTask(Context context) {
		super();
		contextRef = new WeakReference<Context>(context);
		this.url = AppConfig.dataSource + "ReaderInfoModel:GIPNewsLP&id=YOUR_ID&pw=YOUR_PASSWORD";
		listeners = new ArrayList<LoadCallback>();
		news = new ArrayList<RowItem>();
		// The reference was just set from context, so get() returns that context here.
		progressDialog = new ProgressDialog(contextRef.get());
	}

	public void addListener(LoadCallback listener) {
		listeners.add(listener);
	}

	@Override
	protected void onPreExecute() {
		progressDialog.setTitle(AppResources.StringRes.common_wait);
		progressDialog.setMessage(contextRef.get().getString(AppResources.StringRes.common_processing));
		if (progressDialog != null)
			progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {

			// build connection and parse xml
			HttpHelper httpHelper = new HttpHelper();
			InputStream stream = httpHelper.request(url, "");
			RowXmlHandler handler = new RowXmlHandler();
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser saxaParser = factory.newSAXParser();
				InputSource inputSource = new InputSource(stream);
				inputSource.setEncoding("UTF-8");
				saxaParser.parse(inputSource, handler);
			} finally {
				// Closed in finally so a parse failure still releases the stream.
				stream.close();
			}
			// If getRows returned null, the size call below would throw, and the task would report
			// failure.
			this.news = handler.getRows();
			Log.e("de","branchList size="+news.size());		
		} catch (Exception e) {
			AppConfig.logIfEnabled("de", "GetNQULibraryNewsListTask exception..." + e.toString());
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onListLoaded(result);
	}

	/**
	 * The dialog is dismissed before any listener runs or the error dialog appears.
	 */
	protected void onListLoaded(Boolean result) {
		// notify listeners or show network dialog
		if (progressDialog != null)
			progressDialog.dismiss();
		if (result.booleanValue()) {
			for (LoadCallback l : listeners) {
				l.onLoaded();
			}
		} else {
			Log.e("error", "GetNQULibraryNewsListTask");
			listeners.clear();
			AppConfig.showNetworkErrorDialog(contextRef.get());
		}

	}

	/**
	 * Valid to read once listeners have been notified.
	 */
	public List<RowItem> getNews() {
		return news;
	}
}
