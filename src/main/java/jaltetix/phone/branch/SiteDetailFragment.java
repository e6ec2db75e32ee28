/*
 * Shows one branch site's details: opening period, address and phone, plus a list of the branch's
 * latest news. onCreate reads the keepSiteId and isFromLbs arguments and looks the site up through
 * KeepSiteDao; onCreateView fills the views only when that lookup found a site. loadNews starts a
 * BranchNewsTask whose callback hands the news list to showNews, which builds one row and one
 * divider per item. Tapping the phone button goes through callPhone, which asks for CALL_PHONE on
 * API 23 and above and shows the confirm dialog either at once or from onRequestPermissionsResult.
 */
package jaltetix.phone.branch;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.R;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.targettype.hylib.BasePageFragment;
import jaltetix.phone.utils.PermissionsChecker;

import java.util.Calendar;
import java.util.List;

/**
 * 分館詳細頁
 */
public class SiteDetailFragment extends BasePageFragment {
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0 and Saturday (7) to
	 * index 6.
	 */
	private String[] weekdayNames = new String[] {"日", "一", "二", "三", "四", "五", "六"};
	/**
	 * Shared by every formatWeek call, which overwrites its date each time.
	 */
	private Calendar calendar = Calendar.getInstance();
	private KeepSiteBranch site;
	private TextView periodTv;
	private Button addressBtn;
	private Button phoneBtn;
	private List<RowItem> newsList;
	private String siteId;
	private String fromLbs; //為 "1" 時，點地址返回上一頁
	private LayoutInflater inflater;
	private int itemHeight;
	private LinearLayout newsLayout;
	private Context context;
	/**
	 * Filled by initTabIcons before any news row is built; tabIconFor picks from these four slots.
	 */
	private int[] tabIcons = new int[4];
	private PermissionsChecker permissionHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments Bundle must be present; either key may be absent, which leaves siteId or
		// fromLbs null.
		Bundle bundle = this.getArguments();
		context = this.getActivity();
		siteId = bundle.getString("keepSiteId");
		fromLbs = bundle.getString("isFromLbs");
		KeepSiteDao siteDao = new KeepSiteDao(getActivity());
		// site stays null when no record matches; onCreateView then returns the layout without
		// filling it.
		site = siteDao.findByKeepsiteId(siteId);
		inflater = LayoutInflater.from(getActivity());
		// Each news row is one seventh of the screen height, e.g. a 1920-pixel-high screen gives
		// 274 pixels.
		itemHeight = getActivity().getResources().getDisplayMetrics().heightPixels/7;
	}

	@Override
	protected void loadData() {

	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		context = this.getActivity();
        contentView = inflater.inflate(R.layout.hylib_lbs_cp, container, false);
        if (site != null) {
			periodTv = (TextView)contentView.findViewById(R.id.lbs_period_tv);
			periodTv.setText(site.getPeriod());
			addressBtn = (Button)contentView.findViewById(R.id.lbs_address_btn);
			addressBtn.setText(site.getAddress());
			addressBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(fromLbs != null && fromLbs.equals("1")) {
						getActivity().getSupportFragmentManager().popBackStack();
					} else {
						// Otherwise the map page for this site replaces the tab content, and
						// addToBackStack lets Back return to this detail page.
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						Bundle bundle = new Bundle();
						bundle.putString("keepSiteId",site.getKeepsiteId());
						Fragment lbsContentPage = new LibraryMapFragment();
						lbsContentPage.setArguments(bundle);
						ft.replace(R.id.realtabcontent, lbsContentPage);
						ft.setTransition(FragmentTransaction.TRANSIT_NONE);
						ft.addToBackStack(null);
						ft.commit();
					}
				}
			});
			phoneBtn = (Button)contentView.findViewById(R.id.lbs_phone_btn);
			phoneBtn.setText(site.getTel());
			phoneBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					callPhone();
				}
			});

			loadNews(); //load分館最新消息

			//標題列隱藏時，標題帶入分館名稱
			if(contentView.findViewById(R.id.lbs_lib_title_tv_ll).getVisibility() == View.GONE) {
				AppConfig.setActionBarTitles(getActivity(), site.getName() + "分館資訊", null);
			} else {
				// When the title row is shown, the action bar gets a generic title and the
				// underlined address and phone replace the plain text set above; each span runs
				// from 0 to the full length, so the whole string is underlined.
				AppConfig.setActionBarTitles(getActivity(), "分館資訊", null);
				//設置下底線
				SpannableString content = new SpannableString(site.getAddress());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				addressBtn.setText(content);
				SpannableString content1 = new SpannableString(site.getTel());
				content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
				phoneBtn.setText(content1);
				((TextView)contentView.findViewById(R.id.lbs_lib_title_tv)).setText(site.getName());
			}
        }
        return contentView;
    }

	private void loadNews() {
		// Icons are set before the task starts, so they are ready by the time showNews looks them
		// up.
		initTabIcons();
		newsLayout = (LinearLayout)contentView.findViewById(R.id.newsLL);
		final BranchNewsTask task = new BranchNewsTask(context,siteId);
		task.addListener(new LoadCallback() {
			@Override
			public void onLoaded() {
				// The list is read from the task inside the callback; a null or empty list leaves
				// the news title and layout as they are.
				newsList = task.getNews();
				if(newsList != null && newsList.size() != 0) {
					contentView.findViewById(R.id.newsListViewTitle).setVisibility(View.VISIBLE);
					showNews();
				}
			}
		});
		task.execute();
	}

	private void initTabIcons() {
		//決定ICON
		tabIcons[0] = R.drawable.tpml_list_tab_activity_icon;
		tabIcons[1] = R.drawable.tpml_list_tab_course_icon;
		tabIcons[2] = R.drawable.tpml_list_tab_learning_icon;
		tabIcons[3] = R.drawable.tpml_list_tab_service_msg_icon;
	}

	private void showNews() {
		// removeAllViews clears rows from an earlier showNews call so items are not doubled; when
		// newsLL is not in the layout, a new LinearLayout is made instead.
		if(newsLayout == null) {
			newsLayout = new LinearLayout(context);
		} else {
			newsLayout.removeAllViews();
		}
		// Every item, the last included, is followed by a one-pixel divider.
		for(RowItem item : newsList) {
			newsLayout.addView(buildNewsItem(item));
			newsLayout.addView(createDivider());
		}
		newsLayout.setVisibility(View.VISIBLE);
	}

	private View buildNewsItem(final RowItem item) {
		View rv = View.inflate(context, R.layout.lp_template_for_tpml2, null);
		// The post date is sliced by fixed positions: characters 0 to 3 are the year, 5 to 6 the
		// month and 8 to 9 the day, so it needs at least ten characters in that layout or
		// substring throws.
		rv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));

		((TextView)rv.findViewById(R.id.tabNameTV)).setText(item.getTabName());
		((TextView)rv.findViewById(R.id.titleTV)).setText(item.getTitle());
		((TextView)rv.findViewById(R.id.devisionNameTV)).setText(item.getDivisionName());
		((TextView)rv.findViewById(R.id.month)).setText(item.getPostDate().substring(5,7)+"月");
		((TextView)rv.findViewById(R.id.day)).setText(item.getPostDate().substring(8,10));
		((TextView)rv.findViewById(R.id.week)).setText(formatWeek(
				Integer.parseInt(item.getPostDate().substring(0,4)),
				Integer.parseInt(item.getPostDate().substring(5,7)),
				Integer.parseInt(item.getPostDate().substring(8,10))
		));
		((ImageView)rv.findViewById(R.id.tabIcon)).setImageResource(tabIconFor(item.getTabName()));
		((LinearLayout)rv.findViewById(R.id.devisionNameLL)).setVisibility(View.GONE);
		// Tapping a row opens its target URL with ACTION_VIEW.
		rv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse(item.getTargetUrl()));
				startActivity(i);
			}
		});

		return rv;
	}
	private View createDivider() {
		View rv = new View(context);
		rv.setBackgroundResource(R.drawable.gray);
		rv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
		return rv;
	}

	private String formatWeek(int year, int month, int day) {
		String rv = "";
		//Calendar 的月份從 0 起算
		calendar.set(year, month - 1, day);
		// DAY_OF_WEEK gives 1 to 7, and subtracting 1 indexes weekdayNames; the week prefix and
		// the day name are split over two lines.
		rv += "週" + "\n" + weekdayNames[calendar.get(Calendar.DAY_OF_WEEK)-1];
		return rv;
	}

	private int tabIconFor(String tabName) {
		int rv = 0;
		// Three exact tab names pick slots 3, 2 and 1; any other name falls back to slot 0.
		if(tabName.equals("服務訊息")) {
			rv = tabIcons[3];
		} else if(tabName.equals("研習課程")) {
			rv = tabIcons[2];
		} else if(tabName.equals("講座")) {
			rv = tabIcons[1];
		} else {
			rv = tabIcons[0];
		}

		return rv;
	}

	private void showCallDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The negative button has no listener, so it only closes the dialog; the positive one
		// starts ACTION_CALL with a tel: URI built from the site's phone.
		builder.setTitle("撥打電話")
				.setMessage("是否確定要撥號:" + site.getTel())
				.setPositiveButton("撥號", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:" + site.getTel()));
						startActivity(intent);
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	private void callPhone() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permissionHelper = new PermissionsChecker(null, this);
			String[] perms = {Manifest.permission.CALL_PHONE};
			// A false return from requestPermissions shows the dialog at once; otherwise the
			// dialog waits for onRequestPermissionsResult.
			if (!permissionHelper.requestPermissions(perms)) {
				showCallDialog();
			}
		} else {
			showCallDialog();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 is handled; any other code is ignored.
		if(requestCode==1){

			// When any permission is missing, an info dialog with an empty confirm listener is
			// shown and no call is placed.
			if(permissionHelper.hasMissingPermission(permissions,grantResults)){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				builder.setMessage("請先提供權限才能撥打電話")
						.setPositiveButton(R.string.common_confirm, new
								DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}
						)
						.show();
			}else{
				showCallDialog();
			}
		}
	}

}
