/*
 * Shows a searchable list of branches, fetched from KeepSiteDao either by stroke order or by
 * district and handed to a BranchSectionAdapter. onCreateView wires up the search box, the search
 * icon and the list, then calls loadData once. Clicking the search icon copies the box text into
 * keyword and reloads, and the options item flips sortMode and reloads. Tapping a row replaces the
 * realtabcontent container with a SiteDetailFragment for that row's site id and pushes it on the
 * back stack.
 */
package jaltetix.phone.branch;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.R;
import jaltetix.phone.targettype.hylib.BasePageFragment;

public class BranchListFragment extends BasePageFragment {

	private final String tag = BranchListFragment.class.getSimpleName();
	private ImageView searchIcon;
	private EditText searchEdit;
	private ListView branchListView;
	private BranchSectionAdapter branchAdapter;
	/**
	 * Chooses both the DAO query and the adapter's section type in loadData; only 0 and 1 are ever
	 * assigned.
	 */
	private int sortMode = 0; // 0: stroke, 1: district
	/**
	 * Starts empty and changes only when the search icon is clicked, so typing alone does not
	 * filter the list.
	 */
	private String keyword = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logIfEnabled(tag, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppConfig.setActionBarTitlesAndRefresh(getActivity(), "分館資訊", null);
		contentView = inflater.inflate(R.layout.hylib_lbs_all_branch, container, false);
		// 搜尋
		searchEdit = (EditText) contentView.findViewById(R.id.lbs_search_edit);
		// Enter or D-pad center on key-down goes through the search icon's click, so both paths
		// run the same search. Returning true consumes the key, and key-up events fall through as
		// false.
		searchEdit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_DPAD_CENTER:
						// searchIcon is assigned further down, but this listener only runs after
						// onCreateView has returned, so it is set by then.
						searchIcon.performClick();
						return true;
					}
				}
				return false;
			}
		});
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard();
				}
			}
		});

		searchIcon = (ImageView) contentView.findViewById(R.id.lbs_search_icon);
		searchIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hide keyboard and redraw the list.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				keyword = searchEdit.getEditableText().toString();
				loadData();
			}
		});

		// 所有分館列表
		branchAdapter = new BranchSectionAdapter(getActivity());
		branchListView = (ListView) contentView.findViewById(R.id.lbs_branch_list);
		branchListView.setAdapter(branchAdapter);
		branchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				Bundle bundle = new Bundle();
				// The row view's tag serves as the site id, so the adapter must set a non-null tag
				// on every row view.
				bundle.putString("keepSiteId", view.getTag().toString());
				// Marks this list as the origin; LibraryMapFragment passes "1" instead.
				bundle.putString("isFromLbs", "0");
				Fragment newFrag = new SiteDetailFragment();
				newFrag.setArguments(bundle);
				ft.replace(R.id.realtabcontent, newFrag);
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				// The back stack entry lets Back return to this list.
				ft.addToBackStack(null);
				ft.commit();
			}
		});
		loadData();
		return contentView;
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
	}

	@Override
	protected void loadData() {
		// The section type is set before the rows so the adapter groups them the same way the
		// query orders them.
		branchAdapter.setSectionType(sortMode);
		KeepSiteDao keepSiteDAO = new KeepSiteDao(getActivity());
		if (sortMode == 0) {
			branchAdapter.setBranches(keepSiteDAO.findAllByStroke(keyword));
		} else {
			branchAdapter.setBranches(keepSiteDAO.findAllByDistrict(keyword));
		}
		branchAdapter.notifyDataSetChanged();
		// Scrolls back to the top, because the new result set may be shorter than the old scroll
		// position.
		branchListView.setSelection(0);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, 100, 0, "依行政區").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 100 is the one added in onCreateOptionsMenu. Its title names the mode a tap
		// switches to: from sortMode 0 it switches to 1 and shows the stroke-order label.
		if (item.getItemId() == 100) {
			if (sortMode == 0) {
				item.setTitle("依筆順");
				sortMode = 1;
			} else {
				sortMode = 0;
				item.setTitle("依行政區");
			}
			loadData();
		}
		return super.onOptionsItemSelected(item);
	}

}
