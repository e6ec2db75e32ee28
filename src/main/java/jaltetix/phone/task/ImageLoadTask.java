/*
 * Downloads one image URL into a Bitmap on a background thread, retrying a few times. On the UI
 * thread it then notifies the registered listeners or shows the network error dialog. Callers add
 * listeners before executing and read getBitmap from inside onLoaded.
 */
package jaltetix.phone.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import jaltetix.phone.guide.AppConfig;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImageLoadTask extends AsyncTask<Void, Integer, Boolean> {

	private List<LoadCallback> listeners;
	private Bitmap bitmap;
	private String url;
	/**
	 * A weak reference keeps the task from holding the Activity alive, so get() can return null
	 * once the context has been collected.
	 */
	private WeakReference<Context> contextRef;
	private File file;

	@Override
	protected void onPreExecute() {

	}

	public ImageLoadTask(Context context, String url) {
		contextRef = new WeakReference<Context>(context);		
		listeners = new ArrayList<LoadCallback>();
		this.url = url;
		AppConfig.logIfEnabled("de", "url=" + url);
	}

	public void addListener(LoadCallback l) {
		listeners.add(l);
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		// A null URL or no network fails at once without trying, and onLoadComplete turns the
		// false result into the error dialog.
		if (url == null) {
			return false;
		} else if (!AppConfig.isNetworkAvailable(contextRef.get())) {
			return false;
		}

		// try up to three times to download the image
		int tryTimes = 0;
		// Stops after three attempts or at the first decoded bitmap. decodeStream returning null
		// for unreadable data counts as a failed attempt, just like an exception. For example, two
		// exceptions and then a success end with tryTimes 3 and true.
		while (tryTimes < 3 && bitmap == null) {
			AppConfig.logIfEnabled("de", "get image..." + tryTimes);
			try {
				// open the network connection
				URL aURL = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
				try {
					conn.setDoInput(true);
					conn.connect();

					InputStream inStream = conn.getInputStream();
					try {
						bitmap = BitmapFactory.decodeStream(inStream);
					} finally {
						inStream.close();
					}
				} finally {
					conn.disconnect();
				}
			} catch (Exception e) {
				AppConfig.logIfEnabled("de", "LoadImgSynchronizeTask exception..." + e.toString());
			}
			tryTimes++;
		}
		return bitmap != null;
	}

	@Override
	protected void onProgressUpdate(Integer... value) {
		reportProgress(value);
	}

	/**
	 * Hook for subclasses, empty here, and doInBackground never publishes progress, so this class
	 * never triggers it.
	 */
	protected void reportProgress(Integer... value) {
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onLoadComplete(result);
	}

	protected void onLoadComplete(Boolean result) {

		// A cancelled task notifies no one.
		if(!isCancelled()){
			if (result.booleanValue()) {
				for (LoadCallback l : listeners) {
					l.onLoaded();
				}
			} else {
				Log.e("error", "LoadImgSynchronizeTask");
				// On failure the listeners are dropped without being called.
				listeners.clear();
				AppConfig.showNetworkErrorDialog(contextRef.get());
			}
		}		
	}

	/**
	 * Stays null until a download succeeds.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
