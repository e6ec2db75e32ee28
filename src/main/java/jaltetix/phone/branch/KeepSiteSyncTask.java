/*
 * Downloads the full branch library list in the background from the KeepsiteInfo endpoint and
 * parses it with BranchXmlHandler, keeping the branches and the root status the handler reports.
 * On success the listeners' onLoaded is called, after which callers read getBranches and
 * getRootStatus. On failure the listeners are only cleared, with no error dialog. getBranches
 * returns null until a load succeeds, because the field is not initialised in the constructor.
 */
package jaltetix.phone.branch;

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
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.utils.HttpHelper;

/**
 * synchronize keep site (branch library) info
 * 
 */
public class KeepSiteSyncTask extends AsyncTask<Void , Void , Boolean> {
	private WeakReference<Context> contextRef;
	private List<KeepSiteBranch> branches;
	private String requestUrl;
	private String rootStatus;	
    private ArrayList<LoadCallback> listeners;
    
    public KeepSiteSyncTask(Context context){
    	this.contextRef = new WeakReference<Context>(context);    	
    	listeners = new ArrayList<LoadCallback>();

	  	String url = AppConfig.dataSource + "LBSInfolModel:KeepsiteInfo";
    	requestUrl = url;
    	AppConfig.logIfEnabled("KeepSiteInfo", "request="+requestUrl);
    }
    
    public void addListener(LoadCallback listener){
    	listeners.add(listener);
    }

	@Override
	protected Boolean doInBackground(Void... arg0) {
		return loadKeepsites( arg0 );
	}
	
	protected Boolean loadKeepsites( Void... arg0 ){
		  InputStream response = null;
		  try {
			  HttpHelper httpHelper = new HttpHelper();
			  response = httpHelper.request(requestUrl, "");
			  
			  SAXParserFactory spf = SAXParserFactory.newInstance();
			  SAXParser sp = spf.newSAXParser();
			  BranchXmlHandler handler = new BranchXmlHandler();
			  InputSource is = new InputSource(response);
			  is.setEncoding("UTF-8");
			  
			  sp.parse(is, handler);
			  // On success the stream is closed here. On the exception path, the catch block
			  // closes it instead.
			  response.close();
			  branches = handler.getBranches();
			  rootStatus = handler.getRootStatus();
			  Log.e("de" , "branchList size=" + branches.size());				  
		  } catch (Exception e) {
			  // Errors from close are ignored so they cannot replace the original failure.
			  if (response != null) {
				  try { response.close(); } catch (Exception ignored) { }
			  }
			  AppConfig.logIfEnabled("de" , "KeepSiteInfoSynchronizeTask exception..." + e.toString());
			  return false;
		  }		  
		  return true;
	}
			
		@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}
	
	protected void deliverResult( Boolean result ){
        // Listeners must be registered before the task finishes, because they are notified only
        // here.
        if (!isCancelled()) {
            if (result) {
                for (LoadCallback l : listeners) {
                    l.onLoaded();
                }
            }
            else {
                Log.e("error" , "KeepSiteInfoSynchronizeTask");
                listeners.clear();
            }
        }
    }
	
	public List<KeepSiteBranch> getBranches(){
		return branches;
	}
	public String getRootStatus(){
		return rootStatus;
	}
}
