/*
 * Loads a two-level list (categories, each with articles) for the key in the fragment arguments
 * through ListPageDao and shows it in one of two layouts. The TAB layout is a row of category
 * buttons over a ListView whose rows can be narrowed by a search box. The SECTION layout is a
 * scrolling stack of category headers, each followed by a ViewPager of article pages. onCreate
 * reads the arguments, onCreateView inflates the layout, and onResume finds the views, starts or
 * reuses the load and starts a timer. When showMessage receives the list key, displayLoadedData
 * picks the layout. Every four seconds the timer makes the Handler advance each section pager by
 * one page.
 */
package jaltetix.phone.targettype;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jaltetix.phone.adapters.TwoLevelTabAdapter;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.guide.TrackerManager;
import jaltetix.phone.targettype.busstop.ListPageDao;
import jaltetix.phone.targettype.busstop.PageCallback;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class TwoLevelsListFragment extends Fragment implements PageCallback {
  /**
   * Set to the host activity in onCreate and used to build every view made in code.
   */
  public Context context;
  /**
   * onCreate fills this from the arguments only while it is still null, so a value assigned before
   * onCreate is kept.
   */
  public String listKey;
  protected View contentView;
  private List<ListPageDao.Category> sections;
  private ListView listView;
  private ScrollView sectionScrollView;
  private LinearLayout sectionContainer;
  /**
   * Created once in bindList and then reused; tab clicks and search edits only replace its rows.
   */
  private TwoLevelTabAdapter adapter;
  /**
   * A daemon timer that is cancelled in onPause and replaced in onResume.
   */
  private Timer pageTimer;
  private boolean autoFlip = true;
  /**
   * One ViewPager per section, in section order. Null means none have been built for the current
   * content view.
   */
  private List<ViewPager> pagers;
  private final String logTag = "TargetTypeTwoLevelsLP";
  private ListPageDao listLoader;
  private ProgressBar progressBar;
  private String pageTitle;
  /**
   * Index of the highlighted tab category, used by every call to getFilteredArticles.
   */
  private int selectedTab = 0;
  private boolean showSearchPanel;
  private EditText searchText;
  private Button clearSearchButton;
  /**
   * Display width in pixels, measured in onResume and used for pager and page image sizes. It is 0
   * until then.
   */
  private int screenWidth = 0;

  @Override
  public void onStop() {
    AppConfig.logIfEnabled(logTag, "onStop");
    super.onStop();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppConfig.logIfEnabled(logTag, "onCreate");
    // The fragment must be created with arguments, since they are read here without a null check.
    Bundle bundle = getArguments();
    context = getActivity();

    pageTitle = bundle.getString(AppConfig.textKey);
    if (pageTitle == null) {
      pageTitle = bundle.getString(AppConfig.textKey);
    }

    if (listKey == null) {
      listKey = bundle.getString(AppConfig.targetIdKey);
    }

    // The search panel is enabled only for the value "true" in any letter case; a missing or other
    // value leaves it off.
    String value = bundle.getString(AppConfig.enableLocalSearchKey);
    if (value != null && value.equalsIgnoreCase("true")) {
      showSearchPanel = true;
    }
    TrackerManager.logView(pageTitle);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    AppConfig.setActionBarTitlesAndRefresh(getActivity(), pageTitle, null);

    // Clears whatever the container holds. The layout is inflated without attaching (false)
    // because the fragment manager adds the returned view itself.
    container.removeAllViews();

    AppConfig.logIfEnabled(logTag, "onCreateView");
    contentView = inflater.inflate(AppResources.LayoutRes.two_level_list_page, container, false);
    // A new view has no section pagers yet, so drawSectionPagers must build them again.
    pagers = null;

    // Must run after inflation, because setupSearch finds its views inside contentView.
    if (showSearchPanel) {
      setupSearch();
    }

    AppConfig.logIfEnabled(logTag, "onCreateView, contentView = " + contentView);
    return contentView;
  }

  @Override
  public void onPause() {
    AppConfig.logIfEnabled(logTag, "onPause");
    resumed = false;
    // Stops the ticks so no page-advance messages arrive while paused. A cancelled Timer cannot be
    // rescheduled, so onResume creates a new one.
    if (pageTimer != null) {
      pageTimer.cancel();
    }
    super.onPause();
  }

  @Override
  public void onStart() {
    AppConfig.logIfEnabled(logTag, "onStart");
    super.onStart();
  }

  private boolean dataLoaded = false;
  private boolean resumed;

  @Override
  public void onResume() {
    super.onResume();

    AppConfig.logIfEnabled(logTag, "onResume");

    // Views are looked up again on every resume because onCreateView may have inflated a fresh
    // contentView.
    listView = (ListView) contentView.findViewById(AppResources.IdRes.main_list_view);
    sectionScrollView = (ScrollView) contentView.findViewById(AppResources.IdRes.section_style_scrollview);
    sectionContainer = (LinearLayout) contentView.findViewById(AppResources.IdRes.section_style_views_container);

    if (pageTitle != null && pageTitle.length() > 0) {
      MainTabActivity.setTitleText(pageTitle);
    }

    progressBar = (ProgressBar) contentView.findViewById(AppResources.IdRes.progress_bar);

    DisplayMetrics displaymetrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    screenWidth = displaymetrics.widthPixels;

    // Data already loaded is shown again on the current views without reloading, for example after
    // returning from the back stack.
    if (dataLoaded && listLoader != null) {
      AppConfig.logIfEnabled(logTag, "display loaded data directly");
      displayLoadedData();
    } else {
      // With a null or empty key nothing is loaded, and the progress bar stays visible.
      if (listKey != null && listKey.length() > 0) {
        listLoader = new ListPageDao(listKey);
        // The listener is set before load(), so the result callback can reach this fragment.
        listLoader.listener = TwoLevelsListFragment.this;
        listLoader.load();
      }
    }

    if (pageTimer != null) {
      pageTimer.cancel();
    }
    pageTimer = new Timer(true);

    // Periodically advance the section pagers
    try {
      // The first tick comes after 3000 ms and the next ones every 4000 ms. run() executes on the
      // timer thread, so it only posts message 1, and the Handler moves the pagers on the thread
      // it is bound to.
      pageTimer.schedule(new TimerTask() {

        @Override
        public void run() {
          Message msg = new Message();
          msg.what = 1;
          handler.sendMessage(msg);
        }
      }, 3000, 4000);
      autoFlip = true;
    } catch (Exception e) {

    }
  }

  /**
   * Only acts in TAB mode. It rebuilds every button on each call, so calling it again moves the
   * highlight to selectedTab.
   */
  private void buildTabs() {
    if (listLoader.getDisplayType() == ListPageDao.DisplayType.TAB) {
      LinearLayout categoryContainer = (LinearLayout) contentView.findViewById(AppResources.IdRes.category_container);
      categoryContainer.removeAllViews();
      int n = listLoader.getCategoryCount();
      for (int i = 0; i < n; i++) {
        Button button = new Button(context);
        button.setText(listLoader.getCategoryAt(i).name);

        if (i != selectedTab) {
          button.setBackgroundResource(AppResources.DrawableRes.rectangle_button_bg);
          button.setTextColor(0xFF666666);
        } else {
          button.setBackgroundResource(AppResources.DrawableRes.selected_rectangle_button_bg);
          button.setTextColor(0xFF000000);
        }

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(params);
        // The category index is stored as a string tag, and the click handler parses it back.
        button.setTag(String.valueOf(i));
        button.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            int index = Integer.parseInt((String) v.getTag());
            // A click on the tab that is already selected changes nothing.
            if (index != selectedTab) {
              selectedTab = index;
              // Redraws the buttons for the new selection, then swaps in that category's filtered
              // rows.
              buildTabs();
              adapter.setRows(listLoader.getFilteredArticles(selectedTab));
              adapter.notifyDataSetChanged();
            }
          }
        });

        categoryContainer.addView(button);
      }
    }
  }

  private void setupSearch() {
    LinearLayout searchPanel = (LinearLayout) contentView.findViewById(AppResources.IdRes.searchPanel);
    searchPanel.setVisibility(LinearLayout.VISIBLE);
    clearSearchButton = (Button) contentView.findViewById(AppResources.IdRes.btnClearSearchText);
    // The clear button stays hidden until there is text to clear.
    clearSearchButton.setVisibility(Button.GONE);
    
    searchText = (EditText) contentView.findViewById(AppResources.IdRes.txtSearchText);
    
    clearSearchButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Setting empty text fires onTextChanged, which clears the loader filter, hides this
        // button and refreshes the rows.
        searchText.setText("");
      }
    });

    searchText.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        String newSearchText = s.toString();
        Log.d("mydebug", "newSearchText = " + newSearchText);
        // The filter is stored on the loader even before any rows are shown. The list is refreshed
        // only once both the adapter and the loader exist.
        if (listLoader != null) {
          listLoader.setFilter(newSearchText);
        }
        clearSearchButton.setVisibility(newSearchText.length()>0 ? Button.VISIBLE : Button.GONE);

        if (adapter != null && listLoader != null) {
          adapter.setRows(listLoader.getFilteredArticles(selectedTab));
          adapter.notifyDataSetChanged();
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    
  }

  private void bindList(int index) {
    // On later calls the existing adapter, with its current rows, is attached to the newly
    // looked-up listView.
    if (adapter == null) {
      AppConfig.logIfEnabled(logTag, "set adapter");
      adapter = new TwoLevelTabAdapter(context, listLoader.getFields(), listLoader.getFilteredArticles(selectedTab));
    }
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the same filtered list the adapter was given, so both must come from
        // the same filter and selectedTab.
        ListPageDao.Article a = listLoader.getFilteredArticles(selectedTab).get(position);
        String targetId = a.targetId;
        Bundle args = null;
        // For "cp" articles, a navigation bundle is built with the target type and id.
        if (a.targetType.equalsIgnoreCase("cp")) {
          args = new Bundle();
          args.putString("targetType", "cp");
          args.putString("targetId", targetId);
        } else if (a.targetType.equalsIgnoreCase("hylibForm")) {
          for (Map.Entry<String, String> entry : a.attributes.entrySet()) {
            AppConfig.logIfEnabled(logTag, "hylibform with " + entry.getKey().toString() + ":"
                + entry.getValue().toString());
          }
          // The form opens only when both attributes are present. For example, module "a" and
          // method "b" give the action "a:b". The form fragment replaces realtabcontent and goes
          // on the back stack, so Back returns here.
          if (a.attributes.containsKey("module") && a.attributes.containsKey("method")) {
            String action = a.attributes.get("module") + ":" + a.attributes.get("method");
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            args = new Bundle();
            args.putString("title", "票選活動");
            args.putString("action", action);
            args.putString("name", "票選活動");
            Fragment someFragment = new TargetTypeHyLibForm();
            someFragment.setArguments(args);
            ft.replace(AppResources.IdRes.realtabcontent, someFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.addToBackStack(null);
            ft.commit();

          }

        } else {
          AppConfig.logIfEnabled(logTag, "article.targetType = " + a.targetType);
        }
        // This runs for "cp" articles and for hylibForm articles that had both attributes. The
        // article's values are copied into args before navigateToTarget is called.
        if (args != null) {
          for (Map.Entry<String, String> entry : a.values.entrySet()) {
            args.putString(entry.getKey().toString(), entry.getValue().toString());
          }
          AppConfig.navigateToTarget(getActivity(), args, 0);
        }
      }
    });
  }

  private void drawSectionPagers() {
    sections = listLoader.getCategories();

    int displayWidth, displayHeight;
    displayWidth = screenWidth;
    // Pagers use a height of 0.38 times the width. For example, a width of 1080 gives 410.4, which
    // rounds to 410 pixels.
    displayHeight = (int) Math.round(displayWidth * 0.38);

    float density = context.getResources().getDisplayMetrics().density;

    // If the existing pagers already cover every section, the method returns so headers and pagers
    // are not added twice. Because onCreateView resets pagers to null, a fresh view is rebuilt.
    if (pagers != null) {
      if (pagers.size() >= sections.size()) {
        return;
      }
    } else {
      pagers = new ArrayList<ViewPager>();
    }

    for (int i = 0; i < sections.size(); i++) {
      AppConfig.logIfEnabled(logTag, "drawSectionPagedUI() -> category " + i);
      String sectionTitle = sections.get(i).name;

      RelativeLayout header = new RelativeLayout(context);
      header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      header.setBackgroundColor(Color.parseColor("#FF000000"));
      header.setPadding(5, 0, 0, 0);

      TextView titleText = new TextView(context);
      titleText.setText(sectionTitle);
      titleText.setTextColor(Color.parseColor("#FFFFFFFF"));
      titleText.setTextSize(17);

      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      lp.addRule(RelativeLayout.CENTER_VERTICAL);
      titleText.setLayoutParams(lp);

      header.addView(titleText);

      final String url = sections.get(i).url;

      // A link control is added only for URLs starting with "http". Other sections get a header
      // with just the title.
      if (url != null && url.startsWith("http")) {
        boolean addedSectionButton = false;

        // A text button is used when the boolean resource is true and the string is non-empty;
        // otherwise the earth image button is added.
        boolean useText = context.getResources().getBoolean(AppResources.BoolRes.use_two_levels_lp_section_url_text);
        if (useText) {
          String text = context.getResources().getString(AppResources.StringRes.two_levels_lp_section_url_text);
          if (text.length() > 0) {
            addedSectionButton = true;
            Button btnSectionLink = new Button(context);
            btnSectionLink.setText(text);
            // The 44 dp height is converted to pixels; at density 2.0 it is 88 px.
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (44 * density));
            lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp2.addRule(RelativeLayout.CENTER_VERTICAL);
            btnSectionLink.setLayoutParams(lp2);
            btnSectionLink.setTextAppearance(context, android.R.style.TextAppearance_Medium);

            btnSectionLink.setBackgroundColor(Color.parseColor("#30FFFFFF"));
            btnSectionLink.setTextColor(Color.parseColor("#FFFFFFFF"));

            btnSectionLink.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                // Opens the section URL with ACTION_VIEW in whatever app handles it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
              }
            });
            header.addView(btnSectionLink);
          }
        }

        if (!addedSectionButton) {
          ImageButton earthButton = new ImageButton(context);
          earthButton.setImageDrawable(context.getResources().getDrawable(AppResources.DrawableRes.btn_earth));
          RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams((int) (52 * density), (int) (44 * density));
          lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
          lp2.addRule(RelativeLayout.CENTER_VERTICAL);
          earthButton.setScaleType(ImageView.ScaleType.FIT_XY);
          earthButton.setLayoutParams(lp2);
          earthButton.setBackgroundColor(Color.parseColor("#00000000"));
          earthButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              startActivity(browserIntent);
            }
          });
          header.addView(earthButton);
        }
      }

      sectionContainer.addView(header);

      ViewPager vp = new ViewPager(context);

      // Gives the pager a view id from 10000 to 89999. FragmentStatePagerAdapter adds its page
      // fragments into the container with this id.
      int viewPagerId = new Random().nextInt(80000) + 10000;
      vp.setId(viewPagerId);

      pagers.add(vp);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      params.height = displayHeight;

      vp.setLayoutParams(params);
      // The pages are the articles whose category matches this section's code.
      List<ListPageDao.Article> articles = listLoader.getArticlesByCategory(sections.get(i).code);

      FragmentManager fm = getFragmentManager();
      SectionPagerAdapter adapter = new SectionPagerAdapter(fm);
      adapter.setItems(articles);
      vp.setAdapter(adapter);

      sectionContainer.addView(vp);
    }

  }

  /**
   * Supplies one ArticlePageFragment per article of a section. Pages are created on demand by
   * position.
   */
  private class SectionPagerAdapter extends FragmentStatePagerAdapter {
    private List<ListPageDao.Article> items;

    public SectionPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    public void setItems(List<ListPageDao.Article> items) {
      this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
      Log.d("mydebug", "getItem(" + position + ")");
      ArticlePageFragment aFragment = new ArticlePageFragment();

      int imageWidth, imageHeight;
      imageWidth = screenWidth;
      // Uses the same 0.38 height ratio as the pager, so each image fills its page.
      imageHeight = (int) Math.round(imageWidth * 0.38);
      aFragment.setImageSize(imageWidth, imageHeight);
      aFragment.setArticle(items.get(position));

      return aFragment;
    }

    @Override
    public int getCount() {
      // Reports zero pages until setItems has given a non-null list.
      return items != null ? items.size() : 0;
    }
  }

  @Override
  public void setProgressVisible(boolean visible) {

  }

  @Override
  public void showMessage(String message, boolean isFromCache) {

    // Only a message equal to listKey counts as the list being ready. Setting dataLoaded lets a
    // later onResume redisplay without loading again.
    if (message.equals(listKey)) {
      AppConfig.logIfEnabled(logTag, "listDataGotten, isFromCache:" + isFromCache);
      dataLoaded = true;
      displayLoadedData();
    }
  }

  private void displayLoadedData() {
    AppConfig.logIfEnabled(logTag, "displayLoadedData");
    if (progressBar != null) {
      progressBar = (ProgressBar) contentView.findViewById(AppResources.IdRes.progress_bar);
    }
    // In TAB mode the list is shown and the section scroll view hidden. The tabs are built before
    // bindList, so the adapter exists before any tab can be clicked.
    if (listLoader.getDisplayType() == ListPageDao.DisplayType.TAB) {
      listView.setVisibility(ListView.VISIBLE);
      sectionScrollView.setVisibility(ScrollView.GONE);
      buildTabs();
      bindList(0);
      progressBar.setVisibility(View.GONE);
    } else if (listLoader.getDisplayType() == ListPageDao.DisplayType.SECTION) {
      LinearLayout categoryContainer = (LinearLayout) contentView.findViewById(AppResources.IdRes.category_container);
      categoryContainer.setVisibility(View.GONE);
      listView.setVisibility(ListView.GONE);
      sectionScrollView.setVisibility(ScrollView.VISIBLE);
      drawSectionPagers();
      progressBar.setVisibility(View.GONE);
    }
  }
  
  /**
   * Handles the timer's message 1 on the thread this Handler is bound to, and moves every section
   * pager forward one page.
   */
  private Handler handler = new Handler() {

    @Override
    public void handleMessage(android.os.Message msg) {

      switch (msg.what) {
      case 1: // next page
        AppConfig.logIfEnabled(logTag, "next page");
        if (pagers != null && pagers.size() > 0) {
          for (int i = 0; i < pagers.size(); i++) {
            int pageCount = pagers.get(i).getAdapter().getCount();
            // Pagers with zero or one page are left alone.
            if (pageCount > 1) {
              int currentItem = pagers.get(i).getCurrentItem();
              // The index wraps to the first page. For example, with 3 pages at index 2, (2 + 1) %
              // 3 = 0. That wrap jumps without animation (queryScroll is false) instead of
              // scrolling back through every page; other steps scroll smoothly.
              currentItem = (currentItem + 1) % pageCount;
              boolean queryScroll = (currentItem != 0);
              pagers.get(i).setCurrentItem(currentItem, queryScroll);
            }
          }
        }
        break;
      default:
        break;
      }
    };

  };
}
