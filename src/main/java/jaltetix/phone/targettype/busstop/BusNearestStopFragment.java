/*
 * Shows the bus stops nearest the device in a list, sorted by distance, which can be narrowed by
 * typing, and opens ListPageFragment for the tapped stop's related ID. onCreate takes the last
 * cached GPS or network fix and sets the search ranges. onCreateView then either requeries the
 * local stop store for a newer fix or starts LoadStopsTask. In the background the task checks the
 * store and, when nothing is in range, downloads and parses the stop XML and the route JSON into
 * the stores before filling displayedStops, which the main thread turns into the list. The
 * location listener only records the latest fix; location, updatedLocation, the ranges and
 * displayedStops are the state these steps share.
 */
package jaltetix.phone.targettype.busstop;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.codehaus.jackson.JsonParseException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import jaltetix.phone.branch.DistanceCalculator;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.parser.BusEstimateTimeHandler;
import jaltetix.phone.parser.BusStopHandler;

public class BusNearestStopFragment  extends  Fragment implements SearchView.OnQueryTextListener {

    Map<String, String> cache = new HashMap<String, String>();
    /**
     * Two separate repositories built on the same activity: stopStore serves the range queries and
     * stop inserts, and routeStore the route list that loadRoutesFromJson reads and writes.
     */
    BusStopRepository stopStore, routeStore;
    private Bundle bundle;
    private Context context;

    AsyncTask<Void, Integer, Void> loadTask;
    protected View rootView;
    private ListView listView;

    private DistanceCalculator locationHelper;
    private LocationManager locationManager;
    protected Location location;

    private String stopKey;

    /**
     * Replaced in loadStopsFromXml by a new handler built with the current location before each
     * parse.
     */
    protected BusStopHandler xmlHandler = new BusStopHandler(context, location);
    protected BusStopHandler locationParser = new BusStopHandler(context, location);
    private String databaseName;
    protected BusEstimateTimeHandler dataStore = new BusEstimateTimeHandler(databaseName);
    @SuppressLint("UseSparseArrays")
    Map<Integer, Object> objects = new HashMap<Integer, Object>();
    String stopXmlUrl = AppConfig.kaohsiungBusStopLp;
    String routeJsonUrl = AppConfig.kaohsiungBusLp;
    String serviceUrl = AppConfig.kaohsiungBusEstimateTimeLp;
    String apiUrl = AppConfig.kaohsiungBusStopStaticLp;
    EditText searchInput;
    String filterText = "";

    private List<Map<String, Object>> cachedStops = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> nearestStops = new ArrayList<Map<String, Object>>();
    /**
     * The list the adapter shows; computeDistances fills it, and setupListView makes filteredStops
     * refer to this same list object.
     */
    private List<Map<String, Object>> displayedStops = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> parsedStops = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> filteredStops = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> savedStops = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> routeList = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> tempStops = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> extraStops = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> backupStops = new ArrayList<Map<String, Object>>();
    private ProgressDialog progressDialog;

    Boolean isReady = true;
    /**
     * Written only by locationListener; onCreateView compares it with location to decide whether
     * to requery.
     */
    protected Location updatedLocation;
    private Boolean hasLocation = false;
    /**
     * Passed as strings, with location, to every queryNearbyStops call; both start at "0.01" and
     * are only ever widened to "1.0".
     */
    String latRange = "0.01";
    String lngRange = "0.01";


    /**
     * Needs non-null arguments, because the bundle is read at once and later handed on to
     * ListPageFragment. It takes the last cached fix without waiting for a new one, so location
     * stays null when neither provider has one, and onCreateView then only shows a toast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        AppConfig.logIfEnabled("TargetTypeModuleKaohsiungBusNearestStop", "onCreate");
        stopStore = new BusStopRepository(getActivity());
        routeStore = new BusStopRepository(getActivity());
        bundle = getArguments();
        stopKey = bundle.getString(AppConfig.updateModeKey);
        context = getActivity();
        locationHelper = new DistanceCalculator(getActivity());
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Get last known location from GPS, falling back to network.

        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            locationHelper.updateLocation(location);
            hasLocation = true;

            // AppConfig.currentLocation is shared app-wide and is seeded here only when empty, so
            // the range check below may use an older stored position rather than this fix.
            if (AppConfig.currentLocation == null) {
                AppConfig.currentLocation = location;

            }
            // Example: a stored latitude of 24.0 gives a difference of 1.35 from 22.65, so both
            // ranges become "1.0"; a latitude of 22.7 gives 0.05, and they stay "0.01".
            double defaultLat = AppConfig.currentLocation.getLatitude();

            // Widen the search range when far from the default latitude.
            if (Math.abs(defaultLat - 22.65) >= 1) {
                latRange = "1.0";
                lngRange = "1.0";
            }

        } else {
            // Same steps as the GPS branch, using the network provider's cached fix.
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (location != null) {
                locationHelper.updateLocation(location);
                hasLocation = true;

                if (AppConfig.currentLocation == null) {
                    AppConfig.currentLocation = location;
                }
                double defaultLat = AppConfig.currentLocation.getLatitude();

                if (Math.abs(defaultLat - 22.65) >= 1) {
                    latRange = "1.0";
                    lngRange = "1.0";
                }

            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both providers report to one listener at most every 600000 ms (10 minutes) and after a
        // move of at least 1 metre; this runs on every resume, and updates are removed in
        // onPause and onDestroy.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 600000L, 1, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 600000L, 1, locationListener);
    }

    /**
     * Stops the updates requested in onResume so no fixes arrive while paused; onDestroy repeats
     * the removal.
     */
    @Override
    public void onPause() {
        super.onPause();
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationManager.removeUpdates(locationListener);
    }


    /**
     * Three cases. A fix with no update yet loads through the task. An update that differs from
     * location requeries the local store directly on the main thread. No fix at all only shows a
     * toast asking the user to turn on GPS.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Clears whatever the container already holds, so container must be non-null; the layout
        // is inflated unattached and returned for the framework to add.
        container.removeAllViews();

        AppConfig.logIfEnabled("TargetTypeLp", "onCreateView");

        rootView = inflater.inflate(AppResources.LayoutRes.kaohsiungbusstop, container, false);

        // The non-short-circuit & evaluates both null checks, which have no side effects, so it
        // behaves like &&.
        if(location != null & updatedLocation == null){

            loadStops();

        }else if (location != null & updatedLocation != null){
            // A change in either coordinate counts as a move.
            if(Double.compare(location.getLatitude(),updatedLocation.getLatitude()) != 0 ||
                    Double.compare(location.getLongitude(), updatedLocation.getLongitude()) != 0){
                // A move of at least 1 degree of latitude widens the ranges, and nothing here
                // narrows them back.
                double defaultLat = updatedLocation.getLatitude() - location.getLatitude();

                // Example: location at 22.60 and an update at 23.70 differ by 1.10, which widens
                // both ranges; a move from 22.60 to 22.65 leaves them as they were.
                if (Math.abs(defaultLat) >= 1) {
                    latRange = "1.0";
                    lngRange = "1.0";
                }

                displayedStops.clear();
                // updatedLocation is not cleared, so on the next onCreateView without a newer fix
                // the coordinates match and the last else branch reloads through the task.
                location= updatedLocation;
                locationHelper.updateLocation(location);

                List<Map<String, Object>> newStops = new ArrayList<Map<String, Object>>();
                // When the local store has nothing in range, the stops are loaded through
                // loadStops.
                newStops = stopStore.queryNearbyStops(location, latRange, lngRange);

                // This store query and the list setup run on the main thread, unlike the task
                // path.
                if (newStops.size() == 0) {
                    loadStops();
                } else {
                    displayedStops = computeDistances(newStops);
                    setupListView();
                }
                // Publishes the new fix to the shared AppConfig.currentLocation.
                AppConfig.currentLocation=location;
            }else{
                loadStops();
            }

        }
        else
            Toast.makeText(context, "請開啟GPS定位功能", Toast.LENGTH_LONG).show();
        return rootView;
    }


    /**
     * A freshly built AsyncTask is always PENDING, so the status check passes and every call
     * starts a new task; an AsyncTask instance can run only once, which is why one is built per
     * call.
     */
    protected void loadStops()
    {
        loadTask = new LoadStopsTask();
        if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.execute();
        }
    }


    /**
     * Runs on the main thread after displayedStops is filled; builds the adapter and wires row
     * clicks and typing in the search box.
     */
    private void setupListView()
    {

        searchInput = (EditText)rootView.findViewById(AppResources.IdRes.inputSearch);
        // Clearing the box first keeps the click handler's empty-text branch in step with an
        // unfiltered adapter.
        searchInput.setText("");
        // No copy is made: filteredStops and displayedStops are the same list, so a later
        // reassignment of displayedStops leaves this adapter on the old list.
        filteredStops = displayedStops;
        listView = (ListView) rootView.findViewById(AppResources.IdRes.listView_KaohsiungBusStop);

        // Each row shows the map values under nameZh, routeId and distance; distance is the string
        // computeDistances stored.
        final SimpleAdapter adapter = new SimpleAdapter(getActivity(),filteredStops,
                AppResources.LayoutRes.kaohsiungbusstop_adapter,
                new String[] {"nameZh","routeId","distance" },
                new int[] { AppResources.IdRes.ksbusstop_namezh, AppResources.IdRes.ksbusstop_routeid, AppResources.IdRes.ksbusstop_distance});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // With an empty box the adapter shows the full list, so the position indexes
                // filteredStops directly. Once filtered, SimpleAdapter holds its own narrowed
                // list, so the row must come from adapter.getItem, as the else branch does.
                if(searchInput.getText().toString().length() == 0){

                    final String Id = filteredStops.get(position).get("routeId").toString();
                    // The tapped row's routeId is mapped through stopStore to the ID that
                    // ListPageFragment receives under "ID" in this fragment's own arguments
                    // bundle.
                    final String relatedId = stopStore.queryRelatedId(Id);
                    bundle.putString("ID", relatedId);                                                                               //pass id to ListPageFragment

                    FragmentTransaction modechange = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment fragment = new ListPageFragment();

                    if (fragment != null) {
                        fragment.setArguments(bundle);
                        // Replaces the tab content and adds the transaction to the back stack, so
                        // Back returns to this list.
                        modechange.replace(AppResources.IdRes.realtabcontent,fragment);
                        modechange.setTransition(FragmentTransaction.TRANSIT_NONE);
                        modechange.addToBackStack(null);
                        modechange.commit();

                    }
                } else{
                    Map<String,Object> item = new HashMap<String,Object>();
                    item = (Map<String, Object>) adapter.getItem(position);
                    final String Id = item.get("routeId").toString();
                    final String relatedId = stopStore.queryRelatedId(Id);
                    bundle.putString("ID", relatedId);

                    FragmentTransaction modechange = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment fragment = new ListPageFragment();

                    if (fragment != null) {
                        fragment.setArguments(bundle);
                        modechange.replace(AppResources.IdRes.realtabcontent,fragment);
                        modechange.setTransition(FragmentTransaction.TRANSIT_NONE);
                        modechange.addToBackStack(null);
                        modechange.commit();
                    }
                }
            }
        });
        listView.setTextFilterEnabled(true);
        cachedStops.clear();

        searchInput.addTextChangedListener(new TextWatcher(){

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                // Filtering runs asynchronously inside SimpleAdapter, so the list updates shortly
                // after each keystroke rather than at once.
                adapter.getFilter().filter(arg0);

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }


    /**
     * Runs on the task's background thread. When the store has nothing in range, the whole stop
     * feed is parsed with SAX, the handler's nearby stops are saved, and the store is queried
     * again so only stops inside the ranges reach displayedStops. On any exception it only logs,
     * leaving displayedStops as it was.
     */
    protected void loadStopsFromXml() {

        List<Map<String, Object>> newStops = new ArrayList<Map<String, Object>>();
        // Repeats the query fetchStops has just made before calling here.
        newStops = stopStore.queryNearbyStops(location, latRange, lngRange);

        if (newStops.size() == 0) {
            try {
                URL url = new URL(stopXmlUrl);
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp;
                sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                try {
                    // Turns off external entity resolution; a parser that rejects these feature
                    // names throws SAXException, which is ignored so parsing still goes ahead.
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {
                    // parser does not support these features
                }
                // Built with the location current at this call, so the handler works from this
                // fix.
                xmlHandler = new BusStopHandler(context, location);
                xr.setContentHandler(xmlHandler);
                InputStream in = url.openStream();
                // The finally block closes the stream whether or not parsing throws.
                try {
                    xr.parse(new InputSource(in));
                } finally {
                    in.close();
                }
                nearestStops = xmlHandler.getNearbyStops();
                parsedStops = xmlHandler.getGoBackTwoStops();

                stopStore.insertNearestStops(nearestStops);

                // Requerying, rather than using nearestStops directly, applies the latRange and
                // lngRange limits to what is shown.
                newStops = stopStore.queryNearbyStops(location, latRange, lngRange);

                displayedStops = computeDistances(newStops);
                Log.d("copy to List done....",".............");

            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("de", "inputstream exception..." + e.toString());
            }

        } else {
            nearestStops = newStops;
            displayedStops = computeDistances(nearestStops);

        }
        Log.d("BusNearestStop--getBusnearestSTOP_XMLData", "AfterParsing....");
    }



    /**
     * Adds a "distance" string and an empty "comeTime" to each map in place, so the caller's maps
     * are changed, then returns them sorted nearest first. Each map needs latitude and longitude
     * values that parse as doubles, otherwise the exception reaches the caller.
     */
    private List<Map<String, Object>> computeDistances(List<Map<String, Object>> source) {
        List<Map<String, Object>> resultStops = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> saveStops = new ArrayList<Map<String, Object>>();

        for (int i = 0; i < source.size(); i++) {
            Map<String, Object> bus_nearest_stop = new HashMap<String, Object>();
            bus_nearest_stop = source.get(i);

            String desti_longitude = source.get(i).get("latitude").toString();
            String desti_latitude = source.get(i).get("longitude").toString();
            // The value stored under "latitude" goes in as the first argument and the one under
            // "longitude" as the second.
            double distance = locationHelper.distanceTo(Double.parseDouble(desti_longitude), Double
                    .parseDouble(desti_latitude));

            bus_nearest_stop.put("distance", Double.toString(distance));
            bus_nearest_stop.put("comeTime", "");
            resultStops.add(bus_nearest_stop);
        }
        return sortByDistance(resultStops);
    }


    /**
     * Sorts the given list in place and returns that same list.
     */
    private List<Map<String, Object>> sortByDistance(List<Map<String, Object>> source) {
        Collections.sort(source, new Comparator() {

            @Override
            public int compare(Object obj1, Object obj2) {
                Map<String, Object> map1 = (Map<String, Object>) obj1;
                Map<String, Object> map2 = (Map<String, Object>) obj2;
                return compareDistances(map1, map2);
            }

            public int compareDistances(Map<String, Object> map1, Map<String, Object> map2) {
                // Distances are parsed before comparing, so "98.0" sorts before "120.5"; comparing
                // the strings would put "120.5" first.
                double distance1 = Double.parseDouble(map1.get("distance").toString());
                double distance2 = Double.parseDouble(map2.get("distance").toString());
                return Double.compare(distance1, distance2);
            }
        });
        return source;
    }


    /**
     * Runs on the background thread and does nothing without a network connection. If routeStore
     * already has entries they are taken as they are; otherwise the route JSON is downloaded and
     * decoded, each object becomes a map, and the whole list is stored.
     */
    protected void loadRoutesFromJson() {

        List<Map<String, Object>> newStops = new ArrayList<Map<String, Object>>();
        newStops = routeStore.queryStops();
        if (AppConfig.isNetworkAvailable(getActivity())) {

            if (!newStops.isEmpty()) {
                routeList = newStops;
            } else {
                try {
                    String jsonData;
                    jsonData = downloadRouteJson();
                    // URLDecoder turns each %xx sequence into its character and each + into a
                    // space; a lone % throws IllegalArgumentException, which the generic catch
                    // below logs.
                    jsonData = URLDecoder.decode(jsonData, "UTF-8");
                    // When the download failed the text is empty, so this constructor throws and
                    // the catch below skips the insert.
                    JSONArray jArray = new JSONArray(jsonData);

                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jObject = new JSONObject();
                        Map<String, Object> map = new HashMap<String, Object>();
                        jObject = jArray.getJSONObject(i);

                        // getString throws if any of the seven keys is missing, which ends the
                        // loop and skips insertStops for the whole batch.
                        String ID = jObject.getString("ID");
                        String ProviderId = jObject.getString("ProviderId");
                        String nameZh = jObject.getString("nameZh");
                        String gxcode = jObject.getString("gxcode");
                        String ddesc = jObject.getString("ddesc");
                        String departureZh = jObject.getString("departureZh");
                        String destinationZh = jObject.getString("destinationZh");

                        // For IDs "6" and "96" the description is rebuilt from the endpoints: for
                        // example, departure A and destination B give "A-B".
                        if(ID.equals("6") || ID.equals("96")){
                            ddesc = departureZh+"-"+destinationZh;
                        }


                        // Entries with an empty ID are left out.
                        if (ID != null && !ID.isEmpty()) {
                            map.put("ID", ID);
                            map.put("ProviderId", ProviderId);
                            map.put("nameZh", nameZh);
                            map.put("gxcode", gxcode);
                            map.put("ddesc", ddesc);
                            map.put("departureZh", departureZh);
                            map.put("destinationZh", destinationZh);

                            routeList.add(map);
                        }

                    }
                    routeStore.insertStops(routeList);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("de", "network exception" + e.toString());
                }
            }
        }

        Log.d("BusLisTODB", "AFTER WROTTEN TO DB");
    }


    /**
     * Fetches the route list with a GET and 5-second connect and read timeouts, keeps a copy on
     * external storage, and returns the body as text. Returns an empty string if anything fails
     * before the body is read; if only the file write fails, the body is still returned, because
     * output is set before writing.
     */
    protected String downloadRouteJson() {

        InputStream is = null;
        HttpURLConnection conn = null;
        FileOutputStream fos = null;
        int len;
        String output = "";

        try {
            URL url = new URL(routeJsonUrl);

            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.addRequestProperty("Referer", "http://data.kaohsiung.gov.tw/");

            // Starts the query
            conn.connect();
            is = conn.getInputStream();
            // The body is read in 4096-byte chunks until read returns -1, so the whole response is
            // held in memory.
            byte[] buffer = new byte[4096];

            String fName = Environment.getExternalStorageDirectory().toString() + "/" + AppConfig.assetsFolder
                    + "/KaohsiungBus.json";
            File file = new File(fName);

            // Any older copy is deleted before the new one is written.
            if (file.exists()) {
                file.delete();
            }

            output = "";
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            while ((len = is.read(buffer)) != -1) {
                data.write(buffer, 0, len);
            }
            // Decodes the bytes with the platform default charset.
            output = new String(data.toByteArray());

            file = new File(fName);
            fos = new FileOutputStream(file);
            fos.write(data.toByteArray());
            fos.close();
            is.close();
            return output;
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("de", "network exception" + e.toString());
        } finally {
            // The finally block closes the streams and disconnects on every path, including after
            // the normal return.
            try {
                if (fos != null) fos.close();
            } catch (IOException ignored) {
            }
            try {
                if (is != null) is.close();
            } catch (IOException ignored) {
            }
            if (conn != null) conn.disconnect();
        }
        return output;
    }


    /**
     * Returning false leaves the SearchView's default handling in place; this fragment filters the
     * list through searchInput instead.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        return false;
    }


    /**
     * onPreExecute and onPostExecute run on the main thread around fetchStops, which runs on a
     * background thread; the non-cancelable dialog shown first blocks input until finishLoading
     * dismisses it.
     */
    public class LoadStopsTask extends AsyncTask<Void, Integer, Void>
    {
        private ArrayList<LoadCallback> stopList = new ArrayList<LoadCallback>();

        @Override
        protected Void doInBackground(Void... params)
        {
            return fetchStops(params);
        }

        @Override
        protected void onPostExecute(Void result) {

            finishLoading(result);

        }

        /**
         * Fills displayedStops from the store when it has stops in range. Otherwise it downloads
         * the stops and routes, then calls resetDatabase on stopStore. Always returns null.
         */
        protected Void fetchStops(Void... params)
        {
            Log.d("mydebug", "queryBusnearestSTOP()");
            List<Map<String, Object>> newStops = new ArrayList<Map<String, Object>>();

            newStops = stopStore.queryNearbyStops(location, latRange, lngRange);

            if (newStops.size() == 0) {
                loadStopsFromXml();
                loadRoutesFromJson();
                stopStore.resetDatabase();
            } else {
                displayedStops = computeDistances(newStops);
                Log.d("mydebug", "items_Goback_1 暫存");
            }


            return null;
        }


        @Override
        protected void onCancelled() {
            AppConfig.logIfEnabled("asyncTaskUpdateProgress", "onCancelled");
            super.onCancelled();
        }


        /**
         * progressDialog is always set here, because onPreExecute runs first; setupListView then
         * shows displayedStops as fetchStops left it.
         */
        protected void finishLoading(Void result) {
            super.onPostExecute(result);

            if( progressDialog.isShowing() ){
                progressDialog.dismiss();
            }
            setupListView();
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    /**
     * Shared by both providers; it only records the newest fix, and the list is not refreshed
     * until onCreateView runs again.
     */
    public LocationListener locationListener = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        // The parameter hides the field location, so only updatedLocation changes here.
        public void onLocationChanged(Location location) {
            String strLog = String.format("緯度：%s\n經度：%s\n精度：%s\n標高：%s\n時間：%s\n速度：%s\n方位：%s\n", location.getLatitude(), location.getLongitude(), location
                    .getAccuracy(), location.getAltitude(), location.getTime(), location.getSpeed(), location.getBearing());
            updatedLocation = location;
        }
    };
}
