package jaltetix.phone.targettype.busstop;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.guide.R;
import jaltetix.phone.targettype.TargetTypeUrlFragment;
import jaltetix.phone.session.UserSession;

/**
 * This tab page offers five sample queries. Each one opens TargetTypeUrlFragment in the tab
 * content area with the sample's string as "targetUrl".
 */
public class CopyQueryFragment extends Fragment{
	protected View rootView;
	protected int layoutId = R.layout.sef_searchpage_all_cod_tw_copy_query;
	private Bundle args;
	
	private Context context;
	 
	private String keyTitle = AppConfig.studentClassLp;
	private String keySubtitle = AppConfig.teacherClassLp;
	  
	protected String loginFlag;  
	  
	private String targetUrl;
	private String sample1Text,sample2Text,sample3Text,sample4Text,sample5Text;
    private String queryText;
    private String tabName; 
    
    private UserSession account;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppConfig.logIfEnabled("AllCodeTWCopyQuery台灣公認證書", "onCreate");		
		
	    // 1.取得Activity傳過來的資料
		args = getArguments();
		// getArguments() must not be null. args is used here and again by every sample button. A
		// missing login flag counts as no login.
		loginFlag=args.getString(AppConfig.needLoginKey);
		tabName = args.getString(AppConfig.textKey);   
		
	    account = UserSession.getInstance();
	    context = getActivity();
	      
		sample1Text = context.getString(R.string.all_code_china_copy_query_sample_3_1);
		sample2Text = context.getString(R.string.all_code_china_copy_query_sample_3_2);
		sample3Text = context.getString(R.string.all_code_china_copy_query_sample_3_3);
		sample4Text = context.getString(R.string.all_code_china_copy_query_sample_3_4);
		sample5Text = context.getString(R.string.all_code_china_copy_query_sample_3_5);
		// This text goes to the opened page under the "text" key.
		queryText = "依公證書字號查詢";		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// container must not be null. The view is inflated with attachToRoot false because the
		// fragment manager attaches the returned view itself.
		container.removeAllViews();
		AppConfig.logIfEnabled("AllCodeTWCopyQuery","onCreateView");   
		
        rootView = inflater.inflate( layoutId, container,false);

		MainTabActivity.setTitleText(tabName);
		
		
		// Only the exact string "true" selects the login branch. In that branch the sample, submit
		// and clear buttons get listeners only when the session has credentials.
		if ( (loginFlag != null) && (loginFlag.equals("true")) ){
			// 判斷寫這裡，因為不一定所有的分類都需要開啟登入資訊。
			if ((account!=null&&account.getUserId() != null) && (account.getPassword()!=null)){
				AppConfig.logIfEnabled("mydebug","user login OK");
				bindSampleButtons();
			}else{
				AppConfig.logIfEnabled("mydebug","needs to log in");
			}
		}else{
			// value 為false 或 null
			AppConfig.logIfEnabled("mydebug","does't need to log in");
			bindSampleButtons();
		}
		return rootView;
	}
   
	/**
	 * This must run after rootView is inflated. Each id must exist in the layout, or the
	 * setOnClickListener call throws.
	 */
	private void bindSampleButtons(){
		// 指定ButtonLisenter
		Button submitButton = (Button)rootView.findViewById(R.id.submit);
		Button clearButton = (Button)rootView.findViewById(R.id.clear);
		 
		
		Button sample1Button = (Button)rootView.findViewById(R.id.sample1);
		Button sample2Button = (Button)rootView.findViewById(R.id.sample2);
		Button sample3Button = (Button)rootView.findViewById(R.id.sample3);
		Button sample4Button = (Button)rootView.findViewById(R.id.sample4);
		Button sample5Button = (Button)rootView.findViewById(R.id.sample5);
		
	    submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    
			    if (v.getId() == R.id.submit){
			    	Toast toast;
					toast = Toast.makeText(context, "查詢 實做中....", Toast.LENGTH_SHORT);
					toast.show();
			     
			    } 
			}
		});
	    
	    clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    
			    if (v.getId() == R.id.clear){
			    	Toast toast;
					toast = Toast.makeText(context, "清除文字  實做中....", Toast.LENGTH_SHORT);  
					toast.show();
			    }
			}
		});
		
		sample1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    
			    if (v.getId() == R.id.sample1){
			    	
					targetUrl = sample1Text;

					// The Bundle received as this fragment's own arguments is changed in place and
					// handed on. Every click overwrites "targetUrl" and "text" in both fragments'
					// arguments.
					args.putString("targetUrl",targetUrl);
					args.putString("text",queryText);
					
					// Create new fragment and transaction
					FragmentTransaction ft;
					// getActivity() is non-null here because clicks arrive only while the fragment
					// is attached.
					ft = getActivity().getSupportFragmentManager().beginTransaction();
					
					Fragment newFragment=new TargetTypeUrlFragment();
					if(newFragment!=null){
					    newFragment.setArguments(args);
					// Replace whatever is in the tab content view with this fragment,
					// and add the transaction to the back stack
					ft.replace(R.id.realtabcontent, newFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					// Keeping the transaction on the back stack lets Back return to this sample
					// page.
					ft.addToBackStack(null);

					// Commit the transaction
					ft.commit();
					}
			     
			    } 
			}
		});
		
		sample2Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    
			    if (v.getId() == R.id.sample2){
			    	
					targetUrl = sample2Text;

					args.putString("targetUrl",targetUrl);
					args.putString("text",queryText);
					
					// Create new fragment and transaction
					FragmentTransaction ft;
					ft = getActivity().getSupportFragmentManager().beginTransaction();
					
					Fragment newFragment=new TargetTypeUrlFragment();
					if(newFragment!=null){
					    newFragment.setArguments(args);
					// Replace whatever is in the tab content view with this fragment,
					// and add the transaction to the back stack
					ft.replace(R.id.realtabcontent, newFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);

					// Commit the transaction
					ft.commit();
					}
			     
			    } 
			}
		});
		
		sample3Button.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
			    
			    if (v.getId() == R.id.sample3){
			    	
					targetUrl = sample3Text;

					args.putString("targetUrl",targetUrl);
					args.putString("text",queryText);
					
					// Create new fragment and transaction
					FragmentTransaction ft;
					ft = getActivity().getSupportFragmentManager().beginTransaction();
					
					Fragment newFragment=new TargetTypeUrlFragment();
					if(newFragment!=null){
					    newFragment.setArguments(args);  
					// Replace whatever is in the tab content view with this fragment,
					// and add the transaction to the back stack
					ft.replace(R.id.realtabcontent, newFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);

					// Commit the transaction
					ft.commit();
					}
			     
			    } 
			}
		});
		
		sample4Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    
			    if (v.getId() == R.id.sample4){
			    	
					targetUrl = sample4Text;

					args.putString("targetUrl",targetUrl);
					args.putString("text",queryText);
					
					// Create new fragment and transaction
					FragmentTransaction ft;
					ft = getActivity().getSupportFragmentManager().beginTransaction();
					
					Fragment newFragment=new TargetTypeUrlFragment();
					if(newFragment!=null){
					    newFragment.setArguments(args);
					// Replace whatever is in the tab content view with this fragment,
					// and add the transaction to the back stack
					ft.replace(R.id.realtabcontent, newFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);

					// Commit the transaction
					ft.commit();
					}
			     
			    } 
			}
		});
		
		sample5Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    
			    if (v.getId() == R.id.sample5){
			    	
					targetUrl = sample5Text;

					args.putString("targetUrl",targetUrl);
					args.putString("text",queryText);
					
					// Create new fragment and transaction
					FragmentTransaction ft;
					ft = getActivity().getSupportFragmentManager().beginTransaction();
					
					Fragment newFragment=new TargetTypeUrlFragment();
					if(newFragment!=null){
					    newFragment.setArguments(args);
					// Replace whatever is in the tab content view with this fragment,
					// and add the transaction to the back stack
					ft.replace(R.id.realtabcontent, newFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);

					// Commit the transaction
					ft.commit();
					}
			     
			    } 
			}
		});
	}
}
