package jaltetix.phone.branch;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.guide.AppResources;

import java.util.List;

/**
 * Lists every branch under section headings. Headings come from section titles that setBranches writes into
 * the branch objects.
 */
public class BranchSectionAdapter extends BaseAdapter {
	private LayoutInflater inflater;

	private List<KeepSiteBranch> branches;
	private Context context;
	private int sectionType = 0;
	private int lastSectionNo = 0;
	private String lastSectionText = "";

	public BranchSectionAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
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
				AppResources.LayoutRes.lp_hylib_lbs_list_all_branch_item, null);

		if (branches != null) {
			KeepSiteBranch oBranch = branches.get(arg0);
			TextView tvSectionTitle = (TextView) rowView.findViewById(AppResources.IdRes.sectionTite);
			// Only a branch that setBranches gave a section title shows it. Rows without a
			// section title hide it.
			tvSectionTitle.setVisibility(View.VISIBLE);
			if (oBranch.getSectionTitle() != null) {
				tvSectionTitle.setText(oBranch.getSectionTitle());
			} else {
				tvSectionTitle.setVisibility(View.GONE);
			}

			LinearLayout descriptionLayout = (LinearLayout) rowView
					.findViewById(AppResources.IdRes.descript);

			TextView tvName = new TextView(context);
			tvName.setText(oBranch.getName());
			tvName.setTextColor(Color.parseColor("#000000"));
			tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(AppResources.DimenRes.lib_list_title));
			tvName.setTypeface(null, Typeface.BOLD);
			tvName.getPaint().setFakeBoldText(true);
			descriptionLayout.addView(tvName);
			
			// The row is tagged with the keepsite id so a row can be traced back to its branch.
			rowView.setTag(oBranch.getKeepsiteId());
		}
		return rowView;
	}

	/**
	 * Writes a section title only on the first branch of each run of equal stroke counts or districts. The
	 * list must already be grouped that way. The section titles are set on the caller's objects.
	 */
	public void setBranches(List<KeepSiteBranch> branches){
		this.branches = branches;
		// Reset so that a new list starts its own headings and does not continue from the previous
		// list.
		lastSectionNo = 0;
		lastSectionText = "";
		for (int i=0; i<branches.size(); i++){
			KeepSiteBranch oBranch = branches.get(i);
			if (this.sectionType == 0){
				//sectionType is stroke count
				if (lastSectionNo != Integer.valueOf(oBranch.getStrokeCount())){
					lastSectionNo = Integer.valueOf(oBranch.getStrokeCount());
					oBranch.setSectionTitle(" "+lastSectionNo+"劃");
				}
			}else {
				//sectionType is district
				if (!lastSectionText.equals(oBranch.getDistrict())){
					lastSectionText = oBranch.getDistrict();
					oBranch.setSectionTitle(" "+lastSectionText);
				}
				
			}
			
		}
	}
	/**
	 * This takes effect at the next setBranches call. 0 groups by stroke count, and any other
	 * value groups by district.
	 */
	public void setSectionType(int sectionType){
		this.sectionType = sectionType;
	}
}
