package jaltetix.phone.targettype.busstop;

import jaltetix.phone.guide.R;

/**
 * The AllCodeChinaCopyQueryWithoutApply module: the copy query page in its own layout.
 */
public class ChinaCopyQueryWithoutApplyFragment extends CopyQueryFragment {

	public ChinaCopyQueryWithoutApplyFragment() {
		layoutId = R.layout.sef_searchpage_all_cod_china_copy_query_without_apply;
	}
}
