/*
 * Runs in the background to find which branch libraries hold a given book. It requests the holding
 * keep-site ids for the book from the configured data source, collects every keepsiteId element
 * with KeepSiteIdHandler, and looks each id up in the local KeepSiteInfo table through
 * KeepSiteDao. Branches that are found go into a list that callers read with getBranches once a
 * LoadCallback's onLoaded fires. On failure the listeners are dropped and a network error dialog
 * is shown instead.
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
import jaltetix.phone.session.UserSession;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.utils.HttpHelper;

/**
 * 依書籍id查詢館藏此書的分館Task
 * 
 */
public class BranchHoldTask extends AsyncTask<Void , Void , Boolean> {
	private WeakReference<Context> contextRef;
	private List<KeepSiteBranch> branches;
	private String requestUrl;
    private ArrayList<LoadCallback> listeners;
    
    public BranchHoldTask(Context context , String id){
    	this.contextRef = new WeakReference<Context>(context);    	
    	listeners = new ArrayList<LoadCallback>();
    	branches=new ArrayList<KeepSiteBranch>();
    	UserSession userSession=UserSession.getInstance();
    			
    	// When a logged-in user id is present, the member id and password are sent along with the
    	// book id. Otherwise only the book id parameter is sent.
    	if ((userSession!=null)&&(userSession.getUserId()!=null))
    		requestUrl = AppConfig.dataSource + "BookSearchModel:GetAtLibHoldByBid&"
	    		+ "id=" + userSession.getUserId() + "&" // 這裡的id是會員id
	    		+ "pw="+userSession.getPassword()+"&"
	    		+ "parameter=id:" + id; //這裡的id是書籍id
    	else
    		requestUrl = AppConfig.dataSource + "BookSearchModel:GetAtLibHoldByBid&" + "parameter=id:" + id;
    	
    	// The password value, everything from "&pw=" up to the next "&", is replaced with "***"
    	// before the URL is logged.
    	Log.e("de" , "GetAtLibHoldByBidSyncTask request = " + requestUrl.replaceAll("&pw=[^&]*", "&pw=***"));
    }
    
    public void addListener(LoadCallback listener){
    	listeners.add(listener);
    }

	@Override
	protected Boolean doInBackground(Void... arg0) {
		return loadBranches( arg0 );
	}
	
	protected Boolean loadBranches( Void... arg0 ){
		  try {
			  HttpHelper httpHelper = new HttpHelper();
			  InputStream response = httpHelper.request(requestUrl, "");
			  
			  SAXParserFactory spf = SAXParserFactory.newInstance();
			  SAXParser sp = spf.newSAXParser();
			  KeepSiteIdHandler handler = new KeepSiteIdHandler();
			  InputSource is = new InputSource(response);
			  is.setEncoding("UTF-8");
			  
			  // Closing the stream in finally releases it even when parsing throws. The outer
			  // catch then turns that exception into a false result.
			  try {
				  sp.parse(is, handler);
			  } finally {
				  response.close();
			  }
			  
			  List<String> keepSiteIds = handler.getIds();
			  if( keepSiteIds!= null ){
				  for (int i=0;i<keepSiteIds.size();i++) {
					  String keepSiteId=keepSiteIds.get(i);
					  // 每次查詢後資料庫會被關閉，所以每筆都重新建立DAO
					  KeepSiteDao dao = new KeepSiteDao(contextRef.get());				  
					  KeepSiteBranch branch=dao.findByKeepsiteId(keepSiteId);
					  // Ids with no matching local row are skipped, so the branch list can be
					  // shorter than the id list.
					  if( branch != null)
						  branches.add(branch);	
	        }
			  }			  
			  Log.e("de" , "GetAtLibHoldByBidSyncTask branchList size=" + branches.size());				  
		  } catch (Exception e) {
			  AppConfig.logIfEnabled("de" , "GetAtLibHoldByBidSyncTask exception..." + e.toString());
			  return false;
		  }		  
		  return true;
	}
			
		@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}
	
	protected void deliverResult(Boolean result) {
        // Listeners must be added before the task finishes, because results are delivered only
        // once, here.
        if (!isCancelled()) {
            if (result) {
                for (LoadCallback l : listeners) {
                    l.onLoaded();
                }
            }
            else {
                Log.e("error" , "GetAtLibHoldByBidSyncTask");
                // The listeners are cleared so a failed task never calls them.
                listeners.clear();
                AppConfig.showNetworkErrorDialog(contextRef.get());
            }
        }
    }
	
	public List<KeepSiteBranch> getBranches(){
		return branches;
	}
}
