package jaltetix.phone.targettype.busstop;

import jaltetix.phone.guide.R;

/**
 * The AllCodeChinaCopyQueryWithCert module: the copy query page in its own layout.
 */
public class ChinaCopyQueryWithCertFragment extends CopyQueryFragment {

	public ChinaCopyQueryWithCertFragment() {
		layoutId = R.layout.sef_searchpage_all_cod_china_copy_query_with_cert;
	}
}
