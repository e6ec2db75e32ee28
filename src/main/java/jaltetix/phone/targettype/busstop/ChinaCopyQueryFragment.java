package jaltetix.phone.targettype.busstop;

import jaltetix.phone.guide.R;

/**
 * The AllCodeChinaCopyQuery module: the copy query page in its own layout.
 */
public class ChinaCopyQueryFragment extends CopyQueryFragment {

	public ChinaCopyQueryFragment() {
		layoutId = R.layout.sef_searchpage_all_cod_china_copy_query;
	}
}
