/*
 * Shows one guide image chosen by page number, loaded from a drawable resource whose name carries
 * the page as at least two digits. The page is set through setPage before the view is built, and
 * it is saved and restored through the instance state so a recreated fragment shows the same page.
 */
package jaltetix.phone.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jaltetix.phone.guide.AppResources;

public class StartGuideFragment extends Fragment {
	private ViewGroup container;
	private Context context;
	//頁數, 會從1開始 
	private int pageIndex = 1;
	
	public StartGuideFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the page after recreation; with no saved value, the page from setPage, or
			// 1, stays.
			pageIndex = savedInstanceState.getInt("pageIndex", pageIndex);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("pageIndex", pageIndex);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.container = (ViewGroup) inflater.inflate(AppResources.LayoutRes.single_image_layout, container, false);

		// For page 3 the name is "drawable/start_guide_03"; the type is part of the name, so
		// getIdentifier gets no separate type, and it returns 0 when no such drawable exists,
		// leaving the image view empty.
		int resID;
		// 依目前的頁數去載入哪一張圖片
		String resNane = "drawable/start_guide_" + formatPage(pageIndex);

		// 擷取圖片
		resID = this.getResources().getIdentifier(resNane, null, getActivity().getPackageName());
		// 成功讀取到圖片的id
		if (resID != 0) {
			Drawable d = this.getResources().getDrawable(resID);
			ImageView imageView = (ImageView) this.container.findViewById(AppResources.IdRes.img_guide_page);
			imageView.setImageDrawable(d);
		}

		return this.container;
	}
	
	/**
	 * Must be called before the view is created, since onCreateView reads the page stored here.
	 */
	public void setPage(Context context, int page) {
		this.context = context;
		this.pageIndex = page;
		
	}
	
	private String formatPage(int page) {
		String s;
		// Pads single-digit pages with one zero: 7 gives "07", while 12 stays "12".
		if (page >= 10) {
			s = String.valueOf(page);
		} else {
			s = "0" + String.valueOf(page);
		}
		return s;
	}
	
}
