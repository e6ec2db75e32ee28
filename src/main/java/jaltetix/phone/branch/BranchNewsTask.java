/*
 * Fetches the news list for one branch library in the background while a progress dialog is shown.
 * The constructor builds the request with ksFlag Y and the keep-site id. onPreExecute shows the
 * dialog, and doInBackground parses the XML rows with RowXmlHandler. onPostExecute then dismisses
 * the dialog and either notifies the listeners or shows a network error dialog. getNews returns an
 * empty list until a load succeeds.
 */
package jaltetix.phone.branch;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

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
 * 指定分館的最新消息查詢
 * 
 */
public class BranchNewsTask extends AsyncTask<Void , Void , Boolean> {
	private WeakReference<Context> contextRef;
	private String requestUrl;	
	private List<RowItem> news;
	private ProgressDialog dialog;
    private List<LoadCallback> listeners;
    
    public BranchNewsTask(Context context, String keepSiteId){
    	this.contextRef = new WeakReference<Context>(context);    	
    	listeners = new ArrayList<LoadCallback>();
    	news = new ArrayList<RowItem>();
    	
	  	String url = AppConfig.dataSource + "LBSInfolModel:TPLibraryNewsList&"
	  	          + "parameter=ksFlag:Y&" 
		  		  + "parameter=keepsiteId:"+keepSiteId;
    	requestUrl = url;
    	// The dialog is built from the weakly held context, so the context must still be reachable
    	// when the task is constructed.
    	dialog=new ProgressDialog(contextRef.get());
    }
    
    public void addListener(LoadCallback listener){
    	listeners.add(listener);
    }
	
    @Override
    protected void onPreExecute() {
    	dialog.setTitle(AppResources.StringRes.common_wait);
    	// The context's string resource is read here, so the context must still be alive when the
    	// task starts.
    	dialog.setMessage(contextRef.get().getString(AppResources.StringRes.common_processing));
        if (dialog != null)
        	dialog.show();
    }
    
	@Override
	protected Boolean doInBackground(Void... arg0) {
		return loadNews( arg0 );
	}
	
	protected Boolean loadNews( Void... arg0 ){
		  try {
			  HttpHelper httpHelper = new HttpHelper();
			  InputStream response = httpHelper.request(requestUrl, "");
			  RowXmlHandler handler = new RowXmlHandler();
			  try {
			  
			  SAXParserFactory spf = SAXParserFactory.newInstance();
			  SAXParser sp = spf.newSAXParser();
			  InputSource is = new InputSource(response);
			  is.setEncoding("UTF-8");
			  
			  sp.parse(is, handler);
			  } finally {
				  response.close();
			  }
			  // The field is replaced rather than filled. A list obtained from getNews before this
			  // point stays empty.
			  news = handler.getRows();
			  Log.e("de" , "branchList size=" + news.size());				  
		  } catch (Exception e) {
			  AppConfig.logIfEnabled("de", "KeepSiteInfoSynchronizeTask exception..." + e.toString());
			  return false;
		  }		  
		  return true;
	}
			
	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}
	
	protected void deliverResult(Boolean result) {
		// The dialog is dismissed first, so it is gone before the listeners or the error dialog
		// run.
		if (dialog!=null) dialog.dismiss();
        if (result) {
            for (LoadCallback l : listeners) {
                l.onLoaded();
            }
        }
        else {
            Log.e("error" , "GetBranchLibraryNewsTask");
            listeners.clear();
            AppConfig.showNetworkErrorDialog(contextRef.get());
        }
    }
	
	public List<RowItem> getNews(){
		return news;
	}
}
