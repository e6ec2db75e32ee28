/*
 * Shows three electronic-resource categories (database, volume and ebook) under two selectable
 * groups. Tapping a category opens LpListFragment with a node id taken from that view's tag,
 * raised by one when the second group is selected. The selected group is kept in
 * secondLayoutSelected and shared by the click listeners. Because the field lives on the fragment
 * instance, the selection is applied again when the view is rebuilt.
 */
package jaltetix.phone.targettype.hylib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.R;

public class EResourceFragment extends Fragment {

	private View rootView;
	private String module;
	private String method;
	private String logoImage;
	/**
	 * Persists across onCreateView calls on the same instance, such as returning from the back
	 * stack, and is read by both the group and item listeners.
	 */
	private boolean secondLayoutSelected = false;
	private LinearLayout typeLayout1;
	private LinearLayout typeLayout2;
	private TextView dbTextView;
	private TextView volumeTextView;
	private TextView ebookTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		module = bundle.getString(AppConfig.moduleAttr);
		method = bundle.getString(AppConfig.methodKey);
		logoImage = bundle.getString(AppConfig.logoImageKey);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppConfig.setActionBarTitlesAndRefresh(getActivity(), "電子資源", null);
		rootView = inflater.inflate(R.layout.hylib_e_resource, container,false);
		
		ImageView logoImageView = (ImageView) rootView.
				findViewById(R.id.logoImageView);
		logoImageView.setBackgroundResource(R.drawable.logo_name);
		
		dbTextView = (TextView) rootView.findViewById(R.id.dbTextView);
		// Tags are the base node ids 1, 3 and 5; selecting the second group turns them into 2, 4
		// and 6.
		dbTextView.setTag(1);
		volumeTextView = (TextView)rootView.findViewById(R.id.volumnTextView);
		volumeTextView.setTag(3);
		ebookTextView = (TextView)rootView.findViewById(R.id.ebookTextView);
		ebookTextView.setTag(5);
		dbTextView.setOnClickListener(itemClickListener);
		volumeTextView.setOnClickListener(itemClickListener);
		ebookTextView.setOnClickListener(itemClickListener);

		typeLayout1 = (LinearLayout) rootView.findViewById(R.id.typeLayout1);
		typeLayout1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				secondLayoutSelected = false;
				// Swapping both backgrounds keeps exactly one group highlighted.
				typeLayout1.setBackgroundDrawable(
							AppConfig.getDrawableById(getActivity(), R.drawable.e_resource_selected));
				typeLayout2.setBackgroundDrawable(
							AppConfig.getDrawableById(getActivity(), R.drawable.e_resource_unselected));
			}
		});
		typeLayout2 = (LinearLayout) rootView.findViewById(R.id.typeLayout2);
		typeLayout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				secondLayoutSelected = true;
				typeLayout2.setBackgroundDrawable(
							AppConfig.getDrawableById(getActivity(), R.drawable.e_resource_selected));
				typeLayout1.setBackgroundDrawable(
							AppConfig.getDrawableById(getActivity(), R.drawable.e_resource_unselected));

			}
		});
		
		// After the view is rebuilt, this restores the second group's highlight; the first group
		// relies on the layout's default look.
		if (secondLayoutSelected)
			typeLayout2.performClick();
		return rootView;
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			TextView textView = (TextView) view;
			// The tags were set as autoboxed Integers, and unboxing them here gives the base node
			// id.
			int nodeId = (Integer) textView.getTag();

			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

			Bundle bundle = new Bundle();
			bundle.putString("method", "LP");
			bundle.putString("module", "GIPInfoModel");
			if(secondLayoutSelected){
				// For example, ebook in the second group sends "&parameter=nodeID:6".
				bundle.putString("tmpParams", "&parameter=nodeID:"+(nodeId+1));
			} else{
				bundle.putString("tmpParams", "&parameter=nodeID:"+nodeId);
			}
			bundle.putString("text", textView.getText().toString());
			// nodeId is still the raw tag (1, 3 or 5) here, so the icon depends only on the
			// category, not on the group.
			if(nodeId == 1 || nodeId ==2)
			{
				bundle.putInt("image",R.drawable.e_resource_db_icon);
			}else if (nodeId ==3 || nodeId ==4)
			{
				bundle.putInt("image",R.drawable.e_resource_volumn_icon);
			}
			else if(nodeId ==5 || nodeId ==5){
				bundle.putInt("image",R.drawable.e_resource_ebook_icon);
			}

			Fragment fm = new LpListFragment();
			if (fm != null) {
				fm.setArguments(bundle);
				ft.replace(R.id.realtabcontent, fm);
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.addToBackStack(null);
				ft.commit();
			}
		}
	};

}
