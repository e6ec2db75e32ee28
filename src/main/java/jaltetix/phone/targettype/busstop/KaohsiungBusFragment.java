/*
 * Downloads a JSON list of bus routes, shows it as a searchable list and opens a detail fragment
 * for the tapped route. onCreateView starts a BusQueryTask. Its pre-step shows a blocking progress
 * dialog, its background step downloads and parses the JSON into the shared busList, and its
 * post-step dismisses the dialog and calls showBusList. showBusList binds busList to a
 * SimpleAdapter and filters rows as the search box changes. On a tap it copies the row's fields
 * into this fragment's own argument bundle and swaps in ListPageFragment with that bundle.
 */
package jaltetix.phone.targettype.busstop;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.json.JSONArray;
import org.json.JSONObject;

import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;

public class KaohsiungBusFragment extends Fragment implements SearchView.OnQueryTextListener {
    /**
     * Runs the download and parse off the UI thread and shows the result on it; the dialog and
     * busList it uses are fields of the enclosing fragment.
     */
    public class BusQueryTask extends AsyncTask<Void, Integer, Void> {
        private ArrayList<LoadCallback> busItems = new ArrayList<LoadCallback>();

        @Override
        protected Void doInBackground(Void... params) {
            // Always yields null; the parsed rows travel through busList, not through the task
            // result.
            return parseBusJson(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishLoading(result);
        }

        @Override
        protected void onCancelled() {
            AppConfig.logIfEnabled("asyncTaskUpdateProgress", "onCancelled");
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(KaohsiungBusFragment.this.getActivity());
            progressDialog.setMessage("Please wait...");
            // Not cancelable, so the user waits until finishLoading dismisses it, whether or not
            // parsing succeeded.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected Void parseBusJson(Void... params) {
            //Obtain JSON
            Log.d("mydebug", "queryBus()");
            // Without a network the download is skipped and busList keeps what it held, empty on
            // the first run, and that is what gets shown.
            if (AppConfig.isNetworkAvailable(getActivity())) {
                try {
                    //decode chinese to utf8
                    String temp = downloadBusJson();
                    // Percent escapes are decoded as UTF-8 and each '+' becomes a space; a
                    // malformed escape throws and lands in the general catch below.
                    temp = URLDecoder.decode(temp, "UTF-8");
                    // An empty or partial download fails to parse here and jumps to the catch, so
                    // the clear on the next line is skipped and the earlier list survives.
                    JSONArray jArray = new JSONArray(temp);
                    busList.clear();
                    // 進行迴圈
                    JSONObject json_Obj;
                    Map<String, Object> item;
                    for (int i = 0; i < jArray.length(); i++) {
                        json_Obj = new JSONObject();
                        item = new HashMap<String, Object>();
                        json_Obj = jArray.getJSONObject(i);
                        // getString throws when a key is missing or null, which ends the loop;
                        // rows added for earlier elements stay in busList.
                        String ID = json_Obj.getString("ID");
                        String ProviderId = json_Obj.getString("ProviderId");
                        String nameZh = json_Obj.getString("nameZh");
                        byte bytes[] = nameZh.getBytes();
                        nameZh = new String(bytes, "UTF-8");
                        String gxcode = json_Obj.getString("gxcode");
                        String ddesc = json_Obj.getString("ddesc");
                        String departureZh = json_Obj.getString("departureZh");
                        String destinationZh = json_Obj.getString("destinationZh");
                        //如果是6號或96號 ddesc = 起點 - 終點
                        if (ID.equals("6") || ID.equals("96")) {
                            ddesc = departureZh + "-" + destinationZh;
                        }

                        if (!(ID.isEmpty()) || ID != null) {
                            item.put("ID", ID);
                            item.put("ProviderId", ProviderId);
                            item.put("nameZh", nameZh);
                            item.put("gxcode", gxcode);
                            item.put("ddesc", ddesc);
                            item.put("departureZh", departureZh);
                            item.put("destinationZh", destinationZh);
                        }
                        // One entry is appended per array element, after the earlier run's list
                        // was cleared above.
                        busList.add(item);

                    }
                } catch (IOException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    Log.e("de", "network exception" + e.toString());
                }
            }
            Log.d("BusList", "AfterParsing....");
            return null;
        }

        protected void finishLoading(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Runs on the UI thread after the background step, so binding busList to the views
            // here is allowed.
            showBusList(busList);
        }
    }

    protected View rootView;
    private Context context;
    private Bundle arguments;
    Map<String, String> stringValues = new HashMap<String, String>();
    @SuppressLint("UseSparseArrays") Map<Integer, Object> extras = new HashMap<Integer, Object>();
    String busUrl = AppConfig.kaohsiungBusLp;
    private List<Map<String, Object>> allBuses = new ArrayList<Map<String, Object>>();
    /**
     * Rows shown in the list, one map per route with the keys ID, ProviderId, nameZh, gxcode,
     * ddesc, departureZh and destinationZh.
     */
    private List<Map<String, Object>> busList = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> recentBuses = new ArrayList<Map<String, Object>>();
    /**
     * Created in onPreExecute and dismissed in finishLoading.
     */
    private ProgressDialog progressDialog;
    BusStopRepository busHelper;
    AsyncTask<Void, Integer, Void> loadTask;
    private ListView listView;
    private ListAdapter adapter;
    EditText searchInput;


    //init procedure
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        AppConfig.logIfEnabled("TargetTypeLp", "onCreate");
        busHelper = new BusStopRepository(getActivity());
        arguments = getArguments();
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        container.removeAllViews();
        AppConfig.logIfEnabled("TargetTypeLp", "onCreateView");
        rootView = inflater.inflate(AppResources.LayoutRes.kaohsiungbus, container, false);
        startLoading();
        return rootView;
    }

    protected void startLoading() {
        // A new task is built on every call because an AsyncTask instance can execute only once.
        loadTask = new BusQueryTask();
        if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.execute();
        }
    }

    /**
     * Returns the response body as text. If the request fails before any data arrives it returns
     * "", and if it fails while reading it returns the text read so far. A copy of the body is
     * saved on external storage, replacing any earlier copy.
     */
    protected String downloadBusJson() {
        //  Download JSON
        String myRsult = "";
        HttpURLConnection httpConn = null;
        InputStream in = null;
        FileOutputStream outStream = null;
        try {
            URL url = new URL(busUrl);
            httpConn = (HttpURLConnection) url.openConnection();
            // Both limits are 5000 ms; a timeout throws and ends in the catch with an empty or
            // partial result.
            httpConn.setReadTimeout(5000);
            httpConn.setConnectTimeout(5000);
            httpConn.setRequestMethod("GET");
            httpConn.setDoInput(true);
            httpConn.addRequestProperty("Referer", "http://data.kaohsiung.gov.tw/");
            httpConn.connect();

            //get response
            in = httpConn.getInputStream();
            byte[] b = new byte[4096];
            String force_path = android.os.Environment.getExternalStorageDirectory().toString() + "/" + AppConfig.assetsFolder + "/KaohsiungBus.json";
            //保留公車JSON檔案
            File f = new File(force_path);
            // The old copy is removed before reading, so a failed read leaves no stale file
            // behind.
            if (f.exists()) {
                f.delete();
            }

            while (true) {
                int nRead = in.read(b);
                if (nRead == -1) break;
                // Each chunk of up to 4096 bytes is turned into text on its own and appended to
                // the result.
                myRsult += new String(b, 0, nRead);
            }

            File file = new File(force_path);
            outStream = new FileOutputStream(file);
            // The saved file holds the text re-encoded with the platform default charset.
            outStream.write(myRsult.getBytes());
            outStream.close();

            in.close();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("de", "network exception" + e.toString());
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        return myRsult;
    }

    //show listView
    protected void showBusList(final List<Map<String, Object>> buses) {
        searchInput = (EditText) rootView.findViewById(AppResources.IdRes.inputSearch);
        // Empty search text sends the first taps down the unfiltered branch below.
        searchInput.setText("");
        listView = (ListView) rootView.findViewById(AppResources.IdRes.listView_KaohsiungBus);
        adapter = new SimpleAdapter(
                getActivity(),
                buses,
                android.R.layout.simple_list_item_2,
                new String[]{"nameZh", "ddesc"},
                new int[]{android.R.id.text1, android.R.id.text2});

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //serach view沒有字
                if (searchInput.getText().toString().length() == 0) {
                    // The fragment's own argument bundle is filled and reused as the next
                    // fragment's arguments, so each tap overwrites the previous tap's values key
                    // by key.
                    arguments.putString("ID", buses.get(position).get("ID").toString());
                    arguments.putString("ddesc", buses.get(position).get("ddesc").toString());
                    arguments.putString("ProviderId", buses.get(position).get("ProviderId").toString());
                    arguments.putString("nameZh", buses.get(position).get("nameZh").toString());
                    arguments.putString("gxcode", buses.get(position).get("gxcode").toString());
                    arguments.putString("departureZh", buses.get(position).get("departureZh").toString());
                    arguments.putString("destinationZh", buses.get(position).get("destinationZh").toString());
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    final Fragment fragment = new ListPageFragment();
                    if (fragment != null) {
                        // use the data bundle to pass to the next fragment
                        fragment.setArguments(arguments);
                        ft.replace(AppResources.IdRes.realtabcontent, fragment);
                        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                        // The back-stack entry lets the back button return to this list.
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                }
                //serach view有字(filter)
                else {
                    Map<String, Object> data = new HashMap<String, Object>();
                    data = (Map<String, Object>) adapter.getItem(position);
                    arguments.putString("ID", data.get("ID").toString());
                    arguments.putString("ddesc", data.get("ddesc").toString());
                    arguments.putString("ProviderId", data.get("ProviderId").toString());
                    arguments.putString("nameZh", data.get("nameZh").toString());
                    arguments.putString("gxcode", data.get("gxcode").toString());
                    arguments.putString("departureZh", data.get("departureZh").toString());
                    arguments.putString("destinationZh", data.get("destinationZh").toString());
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    final Fragment fragment = new ListPageFragment();
                    if (fragment != null) {
                        // use the data bundle to pass to the next fragment
                        fragment.setArguments(arguments);
                        ft.replace(AppResources.IdRes.realtabcontent, fragment);
                        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                }
            }
        });
        //**搜尋功能**//
        listView.setTextFilterEnabled(true);

        allBuses.clear();
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((SimpleAdapter) adapter).getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false leaves the SearchView's default handling in place; searching here goes
        // through the EditText watcher instead.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

}
