/*
 * Shows a list of push messages fetched from the server, with the request sent only once any
 * required login is in place. onCreate reads the arguments and the message URL, onCreateView
 * either loads at once or waits for the login dialog, and loadMessages posts the device token and
 * account through HttpRequester with this fragment as listener. The reply comes back in
 * onResponse, which rebuilds the shared messageList through parseMessages or addErrorMessage and
 * then binds it to the ListView with showMessages.
 */
package jaltetix.phone.targettype;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import jaltetix.phone.session.UserSession;
import jaltetix.phone.adapters.AlternatingRowAdapter;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.utils.HttpRequester;
import jaltetix.phone.utils.ResponseCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbsenceClassFragment extends Fragment implements ResponseCallback{
	/**
	 * Holds the text of the need-login argument; only the exact value "true" makes the screen ask
	 * for a login.
	 */
	protected String loginRequired;

	private UserSession userSession;

	private String title;

	private ListView listView;

	protected View rootView;

	private Bundle argBundle;

	/**
	 * Rows shared by parseMessages, addErrorMessage and showMessages; each row maps "message",
	 * "taskId" and "time" to text.
	 */
	private List<Map<String, Object>> messageList;

	private String serverUrl = AppConfig.absenceClassLp;

	private Context context;
	
	private List<Map<String, Object>> items =new ArrayList<Map<String, Object>>();
	
	private boolean loaded = true;
	
	private String absenceStatus="Abscence";
	
	private String messagesUrl = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logIfEnabled("TargetTypeHyLibStudentClass", "onCreate");
		/** Getting the arguments to the Bundle object */
		argBundle = getArguments();

		// getArguments() must not be null here, since these reads dereference it directly.
		loginRequired = argBundle.getString(AppConfig.needLoginKey);
		title = argBundle.getString(AppConfig.textKey);
		userSession = UserSession.getInstance();
		context = getActivity();
		
		// Resolved once in onCreate; every later loadMessages call posts to this URL.
		messagesUrl = getString(AppResources.StringRes.gcm_server_receive_message);
		messageList = new ArrayList<Map<String, Object>>();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		container.removeAllViews();//使背景讀取正常化
		AppConfig.logIfEnabled("PushNotification", "onCreateView");
		rootView = inflater.inflate(AppResources.LayoutRes.absence_class, container,
				false);
		MainTabActivity.setTitleText(title);
		// With login required but no stored id and password, loading waits until the login
		// dialog's callback fires; otherwise it starts right away.
		if (loginRequired != null && loginRequired.equals("true")) {
			// 查看是否登入过
			if (userSession != null && userSession.getUserId() != null
					&& userSession.getPassword() != null) {
				// 登入過
				AppConfig.logIfEnabled("mydebug", "user login OK");
				loadMessages();

			} else {
				AppConfig.logIfEnabled("mydebug", "needs to log in");
				AppConfig.showLoginDialog(getActivity(), new AppConfig.LoginCallback() {

					@Override
					public void onComplete() {
						// The load after login runs on a new thread, so the request starts off the
						// callback's thread.
						new Thread() {
							public void run() {
								loadMessages();
							}
						}.start();
					}
				}, true, false, null);
			}
		} else {
			AppConfig.logIfEnabled("mydebug", "does't need to log in");
			loadMessages();
		}
		return rootView;

	}
	
	/**
	 * 送出推播訊息查詢的 Http Request
	 */
	private void loadMessages(){
		//初始化HttpRequester
		HttpRequester httpRequester = new HttpRequester();
		//設定callback
		httpRequester.listener=this;
		// Request body: push token and OS always, plus "account" only when a user id exists.
		JSONObject jsonObj = new JSONObject();
		SharedPreferences settings = context.getSharedPreferences("MyPreferences",
                Context.MODE_PRIVATE);
		// 擷取推播 token
		final String pushToken = settings.getString("gcmTokenId", "");
		try {
			jsonObj.put("token", pushToken);
			jsonObj.put("OS", "Android");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if(userSession.getUserId()!=null){
			try {
				jsonObj.put("account", userSession.getUserId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		//執行net Request
		httpRequester.requestJson(messagesUrl, "POST",
				jsonObj);
	}
	
	@Override
	public void onResponse(String URL,String tag, Object data,
			Object reqObject) {
		// A null body yields one error row with taskId "1"; a body that is not a JSONObject
		// throws, is logged, and the list is left as it was shown before.
		try {
			JSONObject recJsonObject = (JSONObject)data;
			messageList.clear();
			if (recJsonObject != null) {
				parseMessages(recJsonObject);
			}else{
				addErrorMessage("");
			}
			showMessages(messageList);
		} catch (Exception e) {
			Log.e("mydebug", "error @ save events:" + e.getLocalizedMessage());
		}

		Log.d("httpDataGotten", "httpDataGotten finished.....");
	}


	private void parseMessages(JSONObject recJsonObject) {
		Log.d("rmsg", "in parseJsonData");
		JSONObject messageJSON = null;

		try {

			// A missing "success" key throws JSONException, which leaves messageList empty, so an
			// empty list is shown.
			String successStr = recJsonObject.getString("success");
			Log.d("rmsg", "successStr = " + successStr);
			// Any value other than "yes" in any case, for example "NO", becomes a single error row
			// instead of message rows.
			if (successStr.isEmpty() || !(successStr.equalsIgnoreCase("YES"))) {
				// add JSONObject with error message
				addErrorMessage(successStr);
			} else {
				// The messages value is read as text and parsed again into an array; an empty
				// array adds no rows.
				String messagesStr = recJsonObject
						.getString("messages");

				JSONArray jsonArray = new JSONArray(messagesStr);
				if (jsonArray.length() != 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						messageJSON = (JSONObject) jsonArray.get(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("message", messageJSON.getString("message"));
						map.put("taskId", "");
						map.put("time", messageJSON.getString("time"));
						Log.d("rmsg",
								"message = "
										+ messageJSON.getString("message"));
						// messageList is cleared in onResponse, so each response replaces the
						// earlier rows.
						messageList.add(map);
					}
				}
			}
		} catch (JSONException e) {
			// A parse failure part way through keeps the rows added before it.
			e.printStackTrace();
		}
	}

	/**
	 * Builds one error row stamped with the current local time; "NO" or "false" in any case gives
	 * taskId "0", an empty result gives taskId "1".
	 */
	protected void addErrorMessage(String result) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (result.equalsIgnoreCase("NO")
				|| result.equalsIgnoreCase("false")) {
			map.put("message", "推播訊息接收失敗，請檢查相關推播服務");
			map.put("taskId", "0");
		} else if(result.isEmpty()){
			// 當推播服務給空白時,要顯示給使用者知道.
			map.put("message", "推播訊息為空白，請檢查相關推播服務");
			map.put("taskId", "1");
		}
		// For any other result, for example "MAYBE", the row carries only "time".
		SimpleDateFormat simpleDate = new SimpleDateFormat(
				"yyyy年-MM月-dd日  HH:mm:ss");
		String time = simpleDate.format(new Date());
		map.put("time", time);
		messageList.add(map);
	}

	private void showMessages(List<Map<String, Object>> items) {
		// The three keys are bound in order to the three view ids of the row layout: taskId to
		// semaster, time to classsName, message to date_and_section.
		listView = (ListView)rootView.findViewById(AppResources.IdRes.absence_class_listview);
		AlternatingRowAdapter adapter = new AlternatingRowAdapter(
				context, items,AppResources.LayoutRes.absenceclass_simpleadapter, 
				new String[] { "taskId", "time", "message" }, new int[] {
						AppResources.IdRes.semaster, AppResources.IdRes.classsName, AppResources.IdRes.date_and_section
						});
		listView.setAdapter(adapter);
		Log.d("setListView", "after showing.....");
	}
}
