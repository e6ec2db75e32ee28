/*
 * Requests Android runtime permissions that are not yet granted and, after the system answers,
 * checks whether any are still missing. Requests go through the fragment when one was given and
 * otherwise through the context as an Activity, with PERMISSION_REQUEST_CODE in both cases.
 */
package jaltetix.phone.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionsChecker {
    private Context context = null;
    private Fragment fragment = null;
    private final String TAG = "PermissionsCheckTool";
    public final int PERMISSION_REQUEST_CODE = 1;
    public final int SECOND_REQUEST_CODE = 2;

    /**
     * When a fragment is given, its context is used and the context argument is ignored.
     */
    public PermissionsChecker(Context context, Fragment fragment) {
        this.fragment = fragment;
        if (fragment != null) {
            this.context = fragment.getContext();
        } else {
            this.context = context;
        }
    }

    /**
     * Returns true only when a request was sent; if every permission is already granted, nothing
     * is requested and it returns false. With CAMERA granted and RECORD_AUDIO not, only
     * RECORD_AUDIO is requested and the result is true.
     */
    public boolean requestPermissions(String[] checkList) {
        boolean result = false;

        List<String> list = new ArrayList<String>();
        for (int i=0; i<checkList.length; ++i) {
            if ((ActivityCompat.checkSelfPermission(context, checkList[i]) == PackageManager.PERMISSION_GRANTED)) {
                Log.d(TAG, "permissions:" + checkList[i] + "->" + "ok");
            } else {
                list.add(checkList[i]);
            }
        }

        int itemCount = list.size();
        if (itemCount != 0) {
            String[] requestItems = new String[itemCount];
            for (int i=0; i<itemCount; ++i) {
                requestItems[i] = list.get(i);
            }
            if (fragment != null) {
                fragment.requestPermissions(requestItems, PERMISSION_REQUEST_CODE);
            } else {
                // Without a fragment the context must be an Activity, or this cast throws.
                ActivityCompat.requestPermissions((Activity) context, requestItems, PERMISSION_REQUEST_CODE);
            }
            Log.d(TAG, "requestPermissionItems:" + Arrays.toString(requestItems));
            result = true;
        }

        return result;
    }

    /**
     * Rechecks the current grant state of each permission instead of relying on grantResults,
     * which is only logged. grantResults must be at least as long as permissions.
     */
    public boolean hasMissingPermission(String[] permissions, int[] grantResults) {
        boolean result = false;
        List<String> list = new ArrayList<String>();
        for (int i=0; i<permissions.length; ++i) {
            if (ActivityCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                list.add(permissions[i]);
            }
            Log.d(TAG, "permissions:" + permissions[i] + ", grantResults:" + grantResults[i]);
        }

        if (list.size() != 0) {
            result = true;
        }
        return result;
    }
}
