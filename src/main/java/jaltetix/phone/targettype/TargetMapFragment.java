/*
 * Shows a target's position on a map page loaded into a WebView and overlays the user's own
 * position as it changes. onCreate turns the fragment arguments into a title and a target
 * Location. onCreateView inflates the layout, and initWebView loads the bundled map.html. When
 * that page finishes loading, the target coordinates are pushed into it through the JavaScript
 * function setLocation, and mapReady is set. GPS and network updates arrive in onLocationChanged,
 * which stores the more accurate last-known fix in the shared AppConfig.currentLocation and, once
 * the page is ready, passes it to updateUserLocation; onDestroyView unregisters these updates.
 */
package jaltetix.phone.targettype;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.menu.BaseFragment;

public class TargetMapFragment extends BaseFragment implements LocationListener {

	private Context context;
	private String title;
	private WebView webView;
	private LocationManager locationManager;
	/**
	 * Target position built once in onCreate and read by the page-load callback.
	 */
	private Location location;
	/**
	 * Guards the JavaScript calls in onLocationChanged, since the page functions exist only after
	 * onPageFinished sets this.
	 */
	private boolean mapReady = false;
	private View rootView ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this.getActivity();
		Bundle bundle = this.getArguments();
		
		//取出外層的 bundle title
		title = bundle.getString(AppConfig.titleTag);
		// The title is looked up under titleTag first, then textKey, then "TARGET_NAME".
		if (title == null) {
			//若上面取不到，就改取 textKey 及 "TARGET_NAME"
			title = bundle.getString(AppConfig.textKey); 
			if (title == null) {
				title = bundle.getString("TARGET_NAME"); 
			}					
		}
		
		//解析Map座標
        double longitude = bundle.getDouble("longitude");
        // Bundle.getDouble returns 0.0 for an absent key, so missing coordinates become 0,0 rather
        // than failing.
        double latitude = bundle.getDouble("latitude");
        
        if (longitude == 0 && latitude == 0) { 
            longitude = bundle.getDouble("longitude"); 
            latitude = bundle.getDouble("latitude");  
        } 
        
        // The title serves as this Location's provider name, with a non-null fallback when no
        // title key was found.
        location = new Location(title != null ? title : "");
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        
	}
	
	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
		MainTabActivity.setTitleText(title);
		AppConfig.setActionBarTitlesAndRefresh(getActivity(), title, null);  
        // The container is emptied before inflating; attachToRoot is false because the fragment
        // manager attaches the returned view.
        container.removeAllViews();
        
        rootView = inflater.inflate(AppResources.LayoutRes.targettype_map, container,  
                false);
        
        initWebView();         
        return rootView;  
    }
	
	private void initWebView() {
		this.webView =(WebView)rootView.findViewById(AppResources.IdRes.webViewMap);
		this.webView.setWebViewClient(new WebViewClient() {
	        @Override
	        public void onPageFinished(WebView view, String url) {                        	
	        	Log.d("mydebug", "~~~ webview onload");
	        	// Longitude goes first, then latitude, so a target at 121.5, 25.0 produces
	        	// javascript:setLocation(121.5, 25.0).
	        	view.loadUrl("javascript:setLocation(" + location.getLongitude() + ", " + location.getLatitude() + ")");
	            mapReady = true;
	        }
	    });
		
		WebSettings settings = this.webView.getSettings();
		// JavaScript must be on for the javascript: URLs used here and in onLocationChanged.
		settings.setJavaScriptEnabled(true);
		this.webView.loadUrl("file:///android_asset/map.html");
	
		this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	
		// Only when both providers are off is a toast shown, and no updates are requested.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	        Toast.makeText(context, "無法取得使用者位置", Toast.LENGTH_LONG).show();            
	    } else {
	    	// 同時取得 GPS 以及 NETWORK 的定位資訊
	    	// 透過 onLocationChanged(Location location) 來接收結果
	        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000,  (float)30.0, this);
	        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, (float)50.0, this);
	        Toast.makeText(context, "正在取得目前位置", Toast.LENGTH_LONG).show();            
	    }
		
	}

	@Override
	public void onDestroyView() {
		if (locationManager != null) {
			// A single removeUpdates call cancels both registrations, because they share this
			// listener.
			locationManager.removeUpdates(this);
		}
		super.onDestroyView();
	}

	@Override
	public void onLocationChanged(Location location) {
		
		// The passed-in fix is not used; the last known fixes of both providers are compared
		// instead. Accuracy is a radius in meters, so GPS at 8 beats network at 40, and a tie
		// picks network.
		Location networkLocation = locationManager.getLastKnownLocation(locationManager.NETWORK_PROVIDER);
		Location gpsLocation = locationManager.getLastKnownLocation(locationManager.GPS_PROVIDER);
		
		if (gpsLocation != null) {
			if (networkLocation != null) {
				if (gpsLocation.getAccuracy() < networkLocation.getAccuracy())
					AppConfig.currentLocation = gpsLocation;
				else
					AppConfig.currentLocation = networkLocation;			
			} else {
				AppConfig.currentLocation = gpsLocation;
			}
		} else {
			if (networkLocation != null) {
				AppConfig.currentLocation = networkLocation;
			} 
		}
				
		if (mapReady) {
			this.webView.loadUrl("javascript:updateUserLocation(" + AppConfig.currentLocation.getLongitude() + ", " + AppConfig.currentLocation.getLatitude() + ")");			
		}
	}

	/**
	 * Provider on/off and status changes are ignored; only fixes matter.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
		
}
