/*
 * Shows estimated bus arrival times for one stop or route in a list with a toggle between two
 * directions. onCreate copies the identifiers from the fragment arguments, builds the row map in
 * pageItems, and starts LoadTask at once. The task shows a progress dialog, fetches and SAX-parses
 * the estimate XML in the background, and stores all estimates through BusStopRepository. On the
 * UI thread it then shows the first-direction list and wires the toggle to switch lists. The
 * direction lists stay empty when the fetch fails, because errors are only logged.
 */
package jaltetix.phone.targettype.busstop;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.codehaus.jackson.JsonParseException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.parser.BusEstimateTimeHandler;

public class ListPageFragment extends Fragment {
	
	AsyncTask<Void, Integer, Void> loadTask;
	
	BusStopRepository dataManager;

	private Bundle arguments;
	private Bundle pendingArgs = new Bundle();
	
	private String pageId;
	private String description;
	private String providerId;
	private String chineseName;
	private String gxCode;
	private String departureName;
	private String destinationName;
	
	private String routeId;
	private String routeName;
	private String goBack;
	private String latitude;
	private String longitude;
	 

	/**
	 * Replaced by a fresh handler in each fetchXmlData call, which is built with the pageId known
	 * at that time.
	 */
	protected BusEstimateTimeHandler parser = new BusEstimateTimeHandler(pageId);
	private ProgressDialog progressDialog;
	String baseUrl = AppConfig.kaohsiungBusEstimateTimeLp;

	private List<Map<String, Object>> pageItems = new ArrayList<Map<String, Object>>();
	private ListView listView;
	private List<Map<String, Object>> primaryItems = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> secondaryItems = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		dataManager = new BusStopRepository(getActivity());
		pageId = bundle.getString("ID");
		description = bundle.getString("ddesc");
		providerId = bundle.getString("ProviderId");
		chineseName = bundle.getString("nameZh");
		gxCode = bundle.getString("gxcode");
		departureName = bundle.getString("departureZh");
		destinationName = bundle.getString("destinationZh");  
		
		routeId = bundle.getString("Id");
		routeName = bundle.getString("nameZh");
		goBack = bundle.getString("GoBack");
		latitude = bundle.getString("latitude");
		longitude = bundle.getString("longitude");

		Map<String, Object> map1 = new HashMap<String, Object>();
		if(pageId!=null){
			map1.put("ID", pageId);
			map1.put("ddesc", description);
			map1.put("ProviderId", providerId);
			map1.put("nameZh", chineseName);
			map1.put("gxcode", gxCode);
			map1.put("ddesc", description);
			map1.put("departureZh", departureName);
			map1.put("destinationzh", destinationName);
 
		}
		if(routeId!=null){
			map1.put("Id",  routeId);
			map1.put("nameZh", routeName);
			map1.put("GoBack", goBack);
			map1.put("latitude", latitude);
			map1.put("longitude", longitude);
		}
		pageItems.add(map1);
		arguments = bundle;
		loadData();
	}
	
	/**
	 * Each call creates a new task, because an AsyncTask instance can be executed only once.
	 */
	protected void loadData() {
		 loadTask = new LoadTask();
		if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.execute();
		}
	}
	protected View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Existing children of the container are removed before the list layout is inflated.
		// showList looks up the ListView in rootView, so this must run before the task's results
		// are shown.
		container.removeAllViews();
		AppConfig.logIfEnabled("ListPageItem", "onCreateView");
		rootView = inflater.inflate(AppResources.LayoutRes.kaohsiungbus_list_view, container, false);
		
			return rootView;

		
	}
 
	
	protected void fetchXmlData() {
		try {
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> data2 = new ArrayList<Map<String, Object>>();

			URL mUrl = new URL(baseUrl + pageId);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser mParser = factory.newSAXParser();
			XMLReader xmlReader = mParser.getXMLReader();
			// External entities are turned off when the parser supports it. Otherwise the parse
			// continues with its default settings.
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the parser does not support switching these features
			}
			parser = new BusEstimateTimeHandler(pageId);
			xmlReader.setContentHandler(parser);
			InputStream in = mUrl.openStream();
			try {
				xmlReader.parse(new InputSource(in));
			} finally {
				in.close();
			}
			 
			// pageItems is replaced by every parsed estimate, and those are saved through the
			// repository. The two direction lists come from the same parse.
			pageItems = parser.getAllEstimates(); 
			dataManager.insertEstimateTimes(pageItems);
			primaryItems = parser.getGoBackOne();
			secondaryItems = parser.getGoBackTwo();

		} catch (JsonParseException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			Log.e("de", "inputstream exception..." + e.toString());
		}
		Log.d("BusNearestStop--getBusXMLData", "AfterParsing....");
	}

	/**
	 * Builds a new adapter on each call, so switching direction swaps in a whole new list.
	 */
	protected void showList(List<Map<String, Object>> listMap) {
		listView = (ListView) rootView.findViewById(AppResources.IdRes.kaohsiungbus_listitem); 
		ArrivalAdapter adapter = new ArrivalAdapter(getActivity(), listMap,
				arguments);
		listView.setAdapter(adapter);
	}

	public class LoadTask extends AsyncTask<Void, Integer, Void> {
		
		protected Void fetchInBackground(Void... unused) {
			fetchXmlData();
			return (null);
		}

		/**
		 * Runs on the UI thread from onPostExecute. The toggle listener is attached only here, so
		 * the toggle does nothing until the first load finishes.
		 */
		protected void showResults(Void v) {
			super.onPostExecute(v);
			
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			
			showList(primaryItems);

			final ToggleButton toggleButton = (ToggleButton) rootView
				.findViewById(AppResources.IdRes.togglebutton);
		toggleButton.setOnClickListener(new View.OnClickListener() {
			List<Map<String, Object>> selected = new ArrayList<Map<String, Object>>();
 
				@Override
				public void onClick(final View v) {
					// Checked shows the second direction and unchecked shows the first. An empty
					// or null list still replaces the adapter and also shows a short toast.
					if (toggleButton.isChecked()) {
						selected = secondaryItems;
					} else {
						selected = primaryItems;						 
					}
					
					showList(selected);
					
					if(selected == null || selected.isEmpty()){
						Toast.makeText(getActivity(), "此頁暫時無資料", Toast.LENGTH_SHORT).show();
					}
				}

			});
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			{
				// Runs on a worker thread, so fetchXmlData may do network I/O here but must not
				// touch views.
				return fetchInBackground(params);
			}
		}

		@Override
		protected void onPostExecute(Void echoes) {
			showResults(echoes);
		}
 
		@Override
		protected void onPreExecute() { 
			super.onPreExecute();
			
			// The dialog cannot be cancelled, so it stays until showResults dismisses it.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Please wait...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
}
