/*
 * Shows a swipeable start guide whose page count comes from probing drawables named
 * start_guide_01, start_guide_02 and onward. onCreate must count the images before setupViews,
 * because the adapter receives the count once through configure and getCount returns it unchanged.
 * The skip button forwards to MainTabActivity only for a matching launch extra.
 */
package jaltetix.phone.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import jaltetix.phone.adapters.StartGuideFragment;

public class Guide extends AppCompatActivity {

	private final String TAG = "Guide";
    /**
     * Number of the last drawable in the unbroken run from 01. It stays 0 when start_guide_01 is
     * missing, which leaves the pager empty.
     */
    private int imageCount = 0;
	private ViewPager pager;
	private GuidePagerAdapter adapter;

	@Override
	protected void onCreate(Bundle icicle) {
		AppConfig.logIfEnabled(TAG,"onCreate");
		super.onCreate(icicle);
		setContentView(AppResources.LayoutRes.guide_activity);

        countGuideImages();

		setupViews();
	}
	/**
	 * Pads single digits to match the resource names, so 7 gives "07" and 12 stays "12". The loop
	 * below never passes 99.
	 */
	private String toTwoDigits(int number) {
		if (number >= 10) {
			return String.valueOf(number);
		} else {
			return "0" + number;
		}
	}
	// Counts the consecutive start_guide_NN drawables available, starting at 01
	private void countGuideImages() {
		int count;
		for (int no = 1; no < 100; no++) {
			String fname = "drawable/start_guide_" + toTwoDigits(no);
			try {
				// getIdentifier returns 0 for a missing name, which ends the run. With 01 to 03
				// present and 04 missing, imageCount ends at 3 even if 05 exists.
				int resid = getResources().getIdentifier(fname, null, getPackageName());
				AppConfig.logIfEnabled(TAG,"imageResourceId = " + resid);
				if (resid != 0) {
					// Loading the drawable checks that it can be read. An exception stops the
					// count at the previous number.
					getResources().getDrawable(resid);
					count = no;
				} else {
					break;
				}
			} catch (Exception ee) {
				break;
			}
			imageCount = count;
		}
		AppConfig.logIfEnabled(TAG,"guideImageCount = " + imageCount);
	}
	private void setupViews() {
		ImageButton btnOK = (ImageButton)findViewById(AppResources.IdRes.btn_skip);
		btnOK.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Bundle bundle = getIntent().getExtras();
				// Only this extra value leads on to MainTabActivity, carrying the action and all
				// the extras along; otherwise the button does nothing.
				if (bundle != null && bundle.getString("StartActivity") != null) {
					if (bundle.getString("StartActivity").equals("MainTabActivity")) {
						Intent mainIntent = new Intent(getIntent().getAction());
						mainIntent.putExtras(bundle);
						mainIntent.setClass(Guide.this, MainTabActivity.class);
						startActivity(mainIntent);
						finish();
					}
				}
			}

		});

		pager = (ViewPager)findViewById(AppResources.IdRes.main_pager);
		FragmentManager fm = getSupportFragmentManager();
		adapter = new GuidePagerAdapter(fm);
		adapter.configure(getApplicationContext(), imageCount);
		pager.setAdapter(adapter);
	}
	private class GuidePagerAdapter extends FragmentStatePagerAdapter {

		private Context context;
		private int imageCount = 0;

		public GuidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void configure(Context context, int count) {
			this.context = context;
			imageCount = count;
		}

		@Override
		public int getItemPosition(Object item) {
			// POSITION_NONE makes the pager rebuild every page after a data-change notice instead
			// of reusing existing fragments.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			StartGuideFragment page = new StartGuideFragment();
			// Pages are numbered from 1, so position 0 gets page 1, the same base the image count
			// starts from.
			page.setPage(context, position + 1);
			return page;
		}
		@Override
		public int getCount() {
			return imageCount;
		}

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AppConfig.logIfEnabled("MainTabActivity","onOptionsItemSelected");
		AppConfig.logIfEnabled("MainTabActivity home!!!!!!!!!!!",""+item.getItemId());
		// Home closes the guide but still falls through to the superclass call.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

}
