/*
 * Shows menu pages side by side in a swipeable pager. onCreate reads the segment arguments and
 * loads the icon XML. It counts its "Page" elements and makes a pager adapter on the child
 * fragment manager, and it can also hide the main tab bar. onCreateView sets the titles and an
 * optional background image. It then gives the adapter the page count and starts on the middle
 * page. The inner adapter builds one GridMenuFragment per Page node on demand, so onCreate must
 * run before onCreateView.
 */
package jaltetix.phone.menu;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.IconXmlLoader;
import jaltetix.phone.guide.MainTabActivity;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PageMenuFragment extends BaseFragment {

	protected View rootView;
	private NodeList pageNodes;
	private String segmentId;
	private String segmentType, targetType, targetId;
	private String title;
	private String backgroundImage;


	/**
	 * Static, so it is shared by every instance and replaced each time any instance runs onCreate.
	 */
	private static Element pageRoot;
	private IconXmlLoader xmlLoader;
	
	private ViewPager pager;
	private PageAdapter pageAdapter;
	
	/**
	 * Stays 1 only until onCreate overwrites it with the number of Page elements, which may be 0.
	 */
	private int pageCount = 1;
	private FragmentManager fragmentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		segmentId = args.getString(AppConfig.idKey);
		segmentType = args.getString(AppConfig.menuTypeKey);
		targetType = args.getString(AppConfig.targetTypeKey);
		targetId = args.getString(AppConfig.targetIdKey);
		title = args.getString(AppConfig.textKey);
		backgroundImage = args.getString(AppConfig.backgroundImageKey);
		
		// load menu & item data
		xmlLoader = IconXmlLoader.getInstance();
		pageRoot = xmlLoader.loadXml(getActivity());
		pageNodes = pageRoot.getElementsByTagName("Page");
		pageCount = pageNodes.getLength();
		
		//page adapter
		fragmentManager = getChildFragmentManager();
		pageAdapter = new PageAdapter(fragmentManager);
		
		
		String tabbar = args.getString(AppConfig.hideTabbarKey);
		// The tab bar is hidden only when the argument is exactly "true" and the activity's tab
		// bar container view is found.
		if (tabbar!=null && tabbar.equals("true")){
			if(MainTabActivity.instance.findViewById(AppResources.IdRes.tab_bar_container)!=null){
				RelativeLayout tabbarLayout = (RelativeLayout)MainTabActivity.instance.findViewById(AppResources.IdRes.tab_bar_container);
				tabbarLayout.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		MainTabActivity.setTitleText(title);
		AppConfig.setActionBarTitlesAndRefresh(getActivity(), title, null);
		container.removeAllViews();
		
		rootView = inflater.inflate(AppResources.LayoutRes.mp_page_based, container,false);
		
		//this image view load from the tag attribute
		ImageView imageView = (ImageView) rootView.findViewById(AppResources.IdRes.imgPageBg);
		Log.i("mydebug", "backgroundImage = "+ backgroundImage);
		// A null or empty image name leaves the layout's own background untouched.
		if(backgroundImage != null && backgroundImage.length() > 0) {
			Drawable drw = AppConfig.loadDrawable(getActivity(), backgroundImage);
			imageView.setImageDrawable(drw);
		}
		pager = (ViewPager) rootView.findViewById(AppResources.IdRes.pager);
		
		pager.setAdapter(pageAdapter);
		
		// The count is applied after the adapter is attached, and then the start index is
		// ceil(pageCount/2)-1: 5 pages give index 2, and 4 pages give 1, the left of the two
		// middle pages.
		pageAdapter.setCount(pageCount);
		//先呼叫最中間的
		pager.setCurrentItem((int)Math.ceil(pageCount/(double)2)-1);
		pageAdapter.notifyDataSetChanged();

		Log.d("mydebug", "PageView is in page "+pager.getCurrentItem()+"@2");
		
		return rootView;
	}

	/**
	 * The empty body has no super call, so nothing is written into outState.
	 */
	@Override 
	public void onSaveInstanceState(Bundle outState){
	}
	
    private class PageAdapter extends FragmentStatePagerAdapter {
        /**
         * This is separate from pageCount and defaults to 1 until setCount is called from
         * onCreateView.
         */
        private int count = 1;
        
        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
        	Log.d("mydebug", "getItem("+pos+")");
        	
        	
        	// Positions at or past the number of Page nodes yield null instead of a page.
        	if(pos>=pageCount){
        		return null;
        	}else{
        		// Each page wraps the Page node at pos, and its own index goes into its arguments
        		// under "page".
        		Fragment page = new GridMenuFragment(pageNodes.item(pos));
        		Bundle args = new Bundle();
        		args.putInt("page", pos);
        		page.setArguments(args);
        		return page;
        	}
        }

        @Override
        public int getCount() {
            return count;
        }
        
        /**
         * Negative values are ignored, so the count never goes below 0.
         */
        public void setCount(int count){
        	if (count >= 0)
        		this.count = count;
        }
        

    }

}
