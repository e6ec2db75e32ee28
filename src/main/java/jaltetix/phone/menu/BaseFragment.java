/*
 * An empty abstract base over the support-library Fragment, which PageMenuFragment extends.
 */
package jaltetix.phone.menu;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
}
