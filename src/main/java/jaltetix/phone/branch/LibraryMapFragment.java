/*
 * Shows branches on a map drawn by a WebView page loaded from an asset, with native code and page
 * script calling each other. With no marcId argument, branchList holds the single branch named by
 * keepSiteId. With a marcId, a BranchHoldTask fills branchList in loadData, which runs on each
 * onResume. loadMap hands the list to the JavaScriptInterface and loads the page;
 * MapPageClient.onPageFinished then pushes marker coordinates into the page and dismisses the
 * progress dialog that loadData opened. Page scripts call back through the bridge named tts to
 * show info windows, open SiteDetailFragment or route from the user's location.
 */
package jaltetix.phone.branch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.R;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.targettype.hylib.BasePageFragment;

public class LibraryMapFragment extends BasePageFragment {

	private final String tag = LibraryMapFragment.class.getSimpleName();
	private final String htmlFileName = "traffic.html";
	private WebView webView;
	private List<KeepSiteBranch> branchList;
	private ProgressDialog loadingDialog;
	private Button locateButton, nearestButton, allButton;
	/**
	 * Holds the last location passed to updateLocation; distanceTo measures from it, so a locate
	 * has to run before distances mean anything.
	 */
	private DistanceCalculator locator;
	private ListView listView;
	private NearbyBranchAdapter branchAdapter;
	private JavaScriptInterface javaScriptInterface;
	protected Location lastLocation;
	/**
	 * Set only when marcId is null. Whether it is non-null decides the action bar title and
	 * whether the page draws a special marker.
	 */
	private KeepSiteBranch keepSiteBranch;
	/**
	 * A null value selects single-branch mode throughout the fragment; a non-null value selects
	 * hold mode, which fetches branches with a BranchHoldTask.
	 */
	private String marcId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logIfEnabled(tag, "onCreate");
		// Requires the fragment to have been given an arguments bundle.
		Bundle parentBundle = getArguments();
		marcId = parentBundle.getString("marcId");
		if (marcId == null) {
			String keepSiteId = parentBundle.getString("keepSiteId");
			KeepSiteDao keepsiteDao = new KeepSiteDao(getActivity());
			keepSiteBranch = keepsiteDao.findByKeepsiteId(keepSiteId);
			branchList = new ArrayList<KeepSiteBranch>();
			branchList.add(keepSiteBranch);
		}
		Log.e("de" ,"marcId="+marcId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.hylib_lbs_map, container, false);
		listView = (ListView) contentView.findViewById(R.id.lbs_list);
		branchAdapter = new NearbyBranchAdapter(getActivity());
		listView.setAdapter(branchAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.e("de", "setOnItemClickListener =" + position);
			}
		});

		webView = (WebView) contentView.findViewById(R.id.lbs_webview);
		WebSettings settings = webView.getSettings();
		settings.setLoadsImagesAutomatically(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
		webView.invokeZoomPicker();
		webView.setWebViewClient(new MapPageClient());
		webView.setWebChromeClient(new WebChromeClient() {

			// Shows JavaScript alerts of the map page as native dialogs.
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(view.getContext()).setTitle("提示").setMessage(message).setPositiveButton("確定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
				// The result is confirmed at once instead of from the dialog button, so the page
				// script resumes without waiting for the user.
				result.confirm();
				return true;
			}

		});
		javaScriptInterface = new JavaScriptInterface();
		// Exposes the @JavascriptInterface methods to page scripts as the object tts; this relies
		// on JavaScript being enabled above.
		webView.addJavascriptInterface(javaScriptInterface, "tts");

		locator = new DistanceCalculator(getActivity());

		locateButton = (Button) contentView.findViewById(R.id.lbs_my_location);
		locateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

				// Only the network provider is checked. If it is disabled, a toast is shown; if it
				// is enabled but has no cached fix, nothing happens.
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (lastLocation != null) {
						locator.updateLocation(lastLocation);
						String url = "javascript:locateAt('" + lastLocation.getLatitude() + "','" + lastLocation.getLongitude() + "');";
						webView.loadUrl(url);
					}
				} else {
					Toast.makeText(getActivity(), "請開啟GPS", Toast.LENGTH_SHORT).show();
				}
			}
		});

		nearestButton = (Button) contentView.findViewById(R.id.lbs_current_lib);
		nearestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs the locate handler first so locator holds the newest fix before distances
				// are measured.
				locateButton.performClick();

				// Calculate the distance from current location to each branch,
				// find out the nearest.
				int nearestIndex = 0;
				double nearestDistance = 0, calculatedDistance = 0;
				// In single-branch mode the index whose keepsite id matches keepSiteBranch wins,
				// whatever its distance. In hold mode the smallest distance wins, with 0 meaning
				// "none yet". For distances 3.2, 1.5 and 2.0, nearestDistance goes 3.2 (index 0),
				// then 1.5 (index 1), and index 1 is kept.
				for (int i = 0; i < branchList.size(); i++) {
					String latitude = branchList.get(i).getLatitude(), longitude = branchList.get(i).getLongitude();
					try {
						calculatedDistance = locator.distanceTo(Double.parseDouble(latitude), Double.parseDouble(longitude));
						if (marcId == null && keepSiteBranch.getKeepsiteId().equals(branchList.get(i).getKeepsiteId())) {
							nearestIndex = i;
						} else if (marcId != null && (nearestDistance == 0 || calculatedDistance < nearestDistance)) {
							nearestDistance = calculatedDistance;
							nearestIndex = i;
						}
					} catch (Exception e) {
						String msg = "Exception @ getting nearest branch, i = " + i + ", centerLat = " + latitude + ", centerLong = " + longitude;
						Log.e("TargetTypeHyLibLbs", msg);
					}
				}
				Log.e("de", "the current is =" + branchList.get(nearestIndex).getName());
				String url = "javascript:centerAt('" + branchList.get(nearestIndex).getLatitude() + "','" + branchList.get(nearestIndex).getLongitude() + "');";
				webView.loadUrl(url);
				javaScriptInterface.showParkingDetial(nearestIndex);
			}
		});

		allButton = (Button) contentView.findViewById(R.id.lbs_all_lib);
		allButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeepSiteDao dao = new KeepSiteDao(getActivity());
				// Replaces the list with every branch (empty keyword) and reloads the page, which
				// marks them all again.
				branchList = dao.findAllByStroke("");
				loadMap();
			}
		});
		// Single-branch mode hides the nearest button, and hold mode hides the all-branches
		// button.
		if (marcId == null)
			nearestButton.setVisibility(View.GONE);
		else
			allButton.setVisibility(View.GONE);
			
		if(keepSiteBranch!=null){
			AppConfig.setActionBarTitles(getActivity(), keepSiteBranch.getName(), null);
		}else{
			AppConfig.setActionBarTitles(getActivity(), "書在館的分館", null);
		}
			
		return contentView;
	}

	@Override
	public void onStart() {
		AppConfig.logIfEnabled(tag, "onStart");
		super.onStart();
	}

	@Override
	public void onStop() {
		AppConfig.logIfEnabled(tag, "onStop");
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppConfig.logIfEnabled(tag, "onResume");
		// Reloading on every resume also rebuilds the map when returning from a detail page.
		loadData();
	}

	@Override
	protected void loadData() {
		// Dismissed either in onPageFinished or by the button of the empty-list dialog in loadMap.
		loadingDialog = ProgressDialog.show(getActivity(), "請稍候", "資料載入中", true);
		loadingDialog.setCancelable(true);
		try {
			AppConfig.logIfEnabled("toLoadData", "toLoadData");
			if (marcId == null) {
				loadMap();
			} else {
				final BranchHoldTask holdTask = new BranchHoldTask(getActivity(), marcId);
				// When the task reports loaded, its branches replace branchList and the map is
				// rebuilt from them.
				holdTask.addListener(new LoadCallback() {
					@Override
					public void onLoaded() {
						branchList = holdTask.getBranches();
						loadMap();
					}
				});
				holdTask.execute();
			}

		} catch (Exception e) {
			Log.e("de", "toLoadData Exception =" + e.toString());
		}
	}

	private void loadMap() {
		Log.d("TargetTypeHyLibLbs", "in LoadMap(), branchList = " + branchList);
		// A null or empty list shows a notice whose button dismisses the loading dialog and pops
		// this fragment off the back stack.
		if (branchList == null || (branchList != null && branchList.size() == 0)) {
			new AlertDialog.Builder(getActivity()).setMessage("本書現無任何分館有在館書籍可供借閱").setPositiveButton("確定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					loadingDialog.dismiss();
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}).show();
		} else {
			Log.d("TargetTypeHyLibLbs", "in LoadMap(), branchList count = " + branchList.size());
			// 將分館列表傳給JavaInterface
			javaScriptInterface.setBranchList(branchList);

			try {
				String jsCode = "";
				InputStream is = getResources().getAssets().open(AppConfig.assetsFolder + "/" + htmlFileName);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					// Reads in 10000-byte chunks until available() reports zero or read returns
					// -1.
					while (is.available() > 0) {
						byte[] buffer = new byte[10000];
						int readLen = is.read(buffer);
						if (readLen == -1) {
							break;
						}
						bytes.write(buffer, 0, readLen);

					}
				} finally {
					is.close();
				}
				// Decodes the bytes with the platform default charset.
				jsCode = bytes.toString();
				Log.d("TargetTypeHylibLbs", "jsCode = " + jsCode);

				webView.loadDataWithBaseURL("file://", jsCode, "text/html", "utf-8", "ERROR:404");
			} catch (Exception e) {
				Log.e("de", "e=" + e.getMessage());
			}
		}
	}

	class MapPageClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.e("de", "MyWebViewClient onPageFinished");
			// These fallback centre coordinates are used only when branchList has no entries.
			String lat = "25.033817", lng = "121.562816";
			String url1 = "";
			String lonlatString = "";
			// The special marker is drawn first, for the single branch of single-branch mode.
			if (keepSiteBranch != null) {
				lonlatString = keepSiteBranch.getLatitude() + "," + keepSiteBranch.getLongitude();
				url1 = "javascript:setSpecialColorMarker('" + lonlatString + "');";
				webView.loadUrl(url1);
			}
			if (branchList != null) {
				try {
					lonlatString = "";
					for (int i = 0; i < branchList.size(); i++) {
						// Builds "lat,lng;" for each branch; two branches at (1,2) and (3,4) give
						// "1,2;3,4;".
						lonlatString += branchList.get(i).getLatitude() + "," + branchList.get(i).getLongitude() + ";";
						Log.e("TargetTypeHyLibLbs", "lonlatString:" + lonlatString);
						// The first branch becomes the centre passed to markParking.
						if (i == 0) {
							lat = branchList.get(i).getLatitude();
							lng = branchList.get(i).getLongitude();
						}
					}

					url1 = "javascript:markParking('" + lonlatString + "','" + lat + "','" + lng + "');";
					webView.loadUrl(url1);
				} catch (Exception e) {
					Log.e("de", "e=" + e.toString());
				}
				// In single-branch mode, a simulated click on the nearest button centres the map
				// on the branch and opens its info window.
				if (marcId == null) {
					nearestButton.performClick();
				}
			}

			
			loadingDialog.dismiss();
		}
	}

	class JavaScriptInterface {
		/**
		 * A separate field from the fragment's branchList, set only through setBranchList.
		 */
		private List<KeepSiteBranch> branchList;

		@JavascriptInterface
		public void debugReport(String str) {
			Log.e("de", "str=" + str);
		}

		@JavascriptInterface
		public void setBranchList(List<KeepSiteBranch> branches) {
			branchList = branches;
		}

		@JavascriptInterface
		public void showParkingDetial(int markerID) {
			// markerID is an index into the list; values at or past its size are ignored.
			if (branchList != null && markerID < branchList.size()) {
				final KeepSiteBranch branch = branchList.get(markerID);
				if (branch != null) {
					// The third argument is "1" in hold mode and "0" in single-branch mode.
					String url = "javascript:showInfoWindow('" + markerID + "','" + branch.getName() + "','1');";
					if (marcId == null) {
						url = "javascript:showInfoWindow('" + markerID + "','" + branch.getName() + "','0');";
					}
					final String showJs = url;
					// Bridge methods are called on a WebView background thread, so loadUrl is
					// posted to the view's thread.
					webView.post(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl(showJs);
						}
					});
				}
			}
		}

		@JavascriptInterface
		public void showBranchLibDetial(int markerID) {
			if (branchList != null && markerID < branchList.size()) {
				final KeepSiteBranch branch = branchList.get(markerID);
				if (branch != null) {
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putString("keepSiteId", branch.getKeepsiteId());
					// Marks the map as the origin, unlike the "0" the branch list passes.
					bundle.putString("isFromLbs", "1");
					Fragment newFrag = new SiteDetailFragment();
					newFrag.setArguments(bundle);
					ft.replace(R.id.realtabcontent, newFrag);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();

				}
			}
		}

		@JavascriptInterface
		public void locateMeFirst(int markerID) {
			LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (lastLocation != null) {
					locator.updateLocation(lastLocation);
					String url = "javascript:locateAt('" + lastLocation.getLatitude() + "','" + lastLocation.getLongitude() + "');";
					final String locateJs = url;
					// The locate script is posted before the route script, so locateAt runs first
					// when a fix exists; the route is posted either way.
					webView.post(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl(locateJs);
						}
					});

				}
			}
			String url1 = "javascript:doRouteBranchLib('" + markerID + "');";
			final String routeJs = url1;
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(routeJs);
				}
			});
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, 100, 0, "清單模式").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 100) {
			// Showing the list refills the adapter from the current branchList. The title names
			// the mode a tap switches to.
			if (listView.getVisibility() == View.VISIBLE) {
				listView.setVisibility(View.GONE);
				item.setTitle("清單模式");
			} else {
				item.setTitle("地圖模式");
				branchAdapter.setSortedBranches(branchList);
				branchAdapter.notifyDataSetChanged();
				listView.setVisibility(View.VISIBLE);
			}
		}
		return super.onOptionsItemSelected(item);
	}

}
