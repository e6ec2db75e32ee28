/*
 * Shows branches nearest first, with each row giving the name, phone number and a formatted
 * distance. The constructor reads the last known network location once and hands it to
 * DistanceCalculator. setSortedBranches then computes each branch's distance from that location,
 * stores it on the branch and builds a sorted copy of the list. getView reads the stored distance
 * to choose meters or kilometers. If no location was known at construction, every distance is 0
 * and branches keep their input order.
 */
package jaltetix.phone.branch;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.guide.AppResources;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class NearbyBranchAdapter extends BaseAdapter {
	private LayoutInflater inflater;

	private List<KeepSiteBranch> branches;
	private Context context;
	private Location lastLocation;
	private DistanceCalculator distanceCalculator;

	public NearbyBranchAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		distanceCalculator = new DistanceCalculator(context);

		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Read only here, so distances reflect the location known when the adapter was created; a
		// null result leaves lastLocation null and setSortedBranches then skips the distance work.
		lastLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (lastLocation != null) {
			distanceCalculator.updateLocation(lastLocation);
		}
	}

	/**
	 * A null argument leaves the current list untouched. Latitude and longitude must be numeric
	 * strings once a location is known, since Double.parseDouble throws on anything else.
	 */
	public void setSortedBranches(List<KeepSiteBranch> orgbranches) {
		if (orgbranches != null) {
			branches = new ArrayList<KeepSiteBranch>();
			for (int i = 0; i < orgbranches.size(); i++) {
				KeepSiteBranch oBranch = orgbranches.get(i);
				String latitude = oBranch.getLatitude();
				String longitude = oBranch.getLongitude();

				double distanceKm = 0;
				if (lastLocation != null) {

					distanceKm = distanceCalculator.distanceTo(Double
							.parseDouble(latitude), Double
							.parseDouble(longitude));
				}
				// Stored in meters: distanceTo's result times 1000, which getView's 1000 and 10000
				// thresholds treat as meters.
				oBranch.setDistance(distanceKm * 1000.0);
				// Insertion sort: j stops at the first entry strictly farther than this one, so
				// ties keep input order. With distances 500, 200, 500 the list becomes 200, then
				// the first 500, then the second 500.
				int j = 0;
				/* 排序問題，將所有branch依序加入，找到比目前大就塞入 */
				while (j < branches.size()) {
					if (branches.get(j).getDistance() > oBranch.getDistance()) {
						break;

					} else {
						j++;
					}

				}

				branches.add(j, oBranch);

			}
		}
	}

	@Override
	public int getCount() {
		return branches != null ? branches.size() : 0;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		View rowView = inflater.inflate(
				AppResources.LayoutRes.lp_hylib_lbs_list_item, null);

		if (branches != null) {
			KeepSiteBranch oBranch = branches.get(arg0);
			LinearLayout descriptionLayout = (LinearLayout) rowView
					.findViewById(AppResources.IdRes.descript);

			TextView tvName = new TextView(context);
			tvName.setText(oBranch.getName());
			tvName.setTextColor(Color.parseColor("#000000"));
			tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(AppResources.DimenRes.lib_list_title));
			tvName.setTypeface(null, Typeface.BOLD);
			tvName.getPaint().setFakeBoldText(true);
			descriptionLayout.addView(tvName);

			TextView tvDescription = new TextView(context);
			tvDescription.setText(oBranch.getTel());
			tvDescription.setTextColor(Color.GRAY);
			tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(AppResources.DimenRes.lib_list_normal));

			descriptionLayout.addView(tvDescription);

			TextView distance = (TextView) rowView
					.findViewById(AppResources.IdRes.lbs_dis_tv);
			// For example, 12345 shows as 12 km, exactly 10000 as 10.0 km, 2345 as 2.3 km and 350
			// as 350 m.
			if (oBranch.getDistance() > 10000) {
				DecimalFormat df = new DecimalFormat("#");
				distance.setText("距" + df.format(oBranch.getDistance() / 1000)
						+ "公里");

			} else if (oBranch.getDistance() >= 1000) {
				DecimalFormat df = new DecimalFormat("#.0");
				distance.setText("距" + df.format(oBranch.getDistance() / 1000)
						+ "公里");
			} else {
				DecimalFormat df = new DecimalFormat("#");
				distance.setText("距" + df.format(oBranch.getDistance()) + "公尺");
			}
			distance.setGravity(Gravity.CENTER);
			distance.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(AppResources.DimenRes.lib_list_count));

		}
		return rowView;
	}
}
