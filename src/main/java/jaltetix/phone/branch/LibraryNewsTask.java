/*
 * Loads library news from a given begin date in the background, with a progress dialog shown from
 * onPreExecute until delivery. RowXmlHandler parses the rows, and getNews returns them once
 * onLoaded fires. On failure the listeners are cleared and a network error dialog is shown.
 */
package jaltetix.phone.branch;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.utils.HttpHelper;

/**
 * 依起始日期查詢圖書館最新消息
 * 
 */
public class LibraryNewsTask extends AsyncTask<Void , Void , Boolean> {
	private WeakReference<Context> contextRef;
	private String requestUrl;		
	private List<RowItem> news;
	private ProgressDialog dialog;
    private List<LoadCallback> listeners;
    
    public LibraryNewsTask(Context context , String beginDate){
    	this.contextRef = new WeakReference<Context>(context);    	
    	listeners = new ArrayList<LoadCallback>();
    	news = new ArrayList<RowItem>();
    	
	  	// beginDate is appended to the query exactly as given, so its format is set by the caller.
	  	String url = AppConfig.dataSource + "LBSInfolModel:TPLibraryNewsList&" + "parameter=beginDate:" + beginDate;
    	requestUrl = url;
    	// The dialog's title and message are set here, using the strong context passed in, rather
    	// than at start time.
    	dialog=new ProgressDialog(context);
    	dialog.setTitle(AppResources.StringRes.common_wait);
    	dialog.setMessage(context.getString(AppResources.StringRes.common_processing));
    }
    
    public void addListener(LoadCallback listener){
    	listeners.add(listener);
    }
	
    @Override
    protected void onPreExecute() {    	
        if (dialog != null)
        	dialog.show();
    }
    
	@Override
	protected Boolean doInBackground(Void... arg0) {
		return loadNews( arg0 );
	}
	
	protected Boolean loadNews( Void... arg0 ){
		  InputStream response = null;
		  try {
			  HttpHelper httpHelper = new HttpHelper();
			  response = httpHelper.request(requestUrl, "");
			  
			  SAXParserFactory spf = SAXParserFactory.newInstance();
			  SAXParser sp = spf.newSAXParser();
			  RowXmlHandler handler = new RowXmlHandler();
			  InputSource is = new InputSource(response);
			  is.setEncoding("UTF-8");
			  
			  sp.parse(is, handler);
			  // This is the first close. The finally block closes the stream again, and a second
			  // close of a closed stream has no effect.
			  response.close();
			  news = handler.getRows();
			  Log.e("de" , "branchList size=" + news.size());				  
		  } catch (Exception e) {
			  AppConfig.logIfEnabled("de" , "GetLibraryNewsListTask exception..." + e.toString());
			  return false;
		  } finally {
			  // Covers the exception path. IOException from close is ignored so it cannot change
			  // the returned result.
			  if (response != null) {
				  try {
					  response.close();
				  } catch (IOException ignored) {
				  }
			  }
		  }		  
		  return true;
	}
			
	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}
	
	protected void deliverResult(Boolean result) {
		// The dialog is dismissed before the listeners or the error dialog run.
		if (dialog!=null) dialog.dismiss();
        if (result) {
            for (LoadCallback l : listeners) {
                l.onLoaded();
            }
        }
        else {
            Log.e("error" , "GetLibraryNewsListTask");
            listeners.clear();
            AppConfig.showNetworkErrorDialog(contextRef.get());
        }
    }
	
	public List<RowItem> getNews(){
		return news;
	}
}
