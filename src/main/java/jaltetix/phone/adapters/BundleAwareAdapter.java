/*
 * Abstract base adapter offering an onNavigate hook that does nothing unless a subclass overrides
 * it.
 */
package jaltetix.phone.adapters;

import android.os.Bundle;
import android.widget.BaseAdapter;

public abstract class BundleAwareAdapter extends BaseAdapter {
	public void onNavigate(String highlightColor, int position, Bundle args) {}
}
