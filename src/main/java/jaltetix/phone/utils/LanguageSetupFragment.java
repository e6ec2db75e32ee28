/*
 * Fragment with one switch whose state is stored as "1" or "0" in the private "supports_languages"
 * preferences. onCreate reads a title and a login-required flag from its arguments. onCreateView
 * clears the container, inflates the layout and sets the activity title. It wires up the switch
 * only when no login is needed, or when the user session holds both a user id and a password. When
 * a login is needed but missing, the switch is neither set from the saved state nor saves changes.
 */
package jaltetix.phone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.session.UserSession;

public class LanguageSetupFragment extends Fragment {
    Switch languageSwitch;
    private Bundle args;
    protected String loginFlag;
    private String title;
    protected View rootView;
    private Context context;
    private UserSession userSession;
    private TextView statusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppConfig.logIfEnabled("LanguageSetup", "onCreate");

        args = getArguments();
        // getArguments must be non-null here, carrying the login flag and title under the
        // AppConfig keys.
        loginFlag = args.getString(AppConfig.needLoginKey);
        title = args.getString(AppConfig.textKey);
        userSession = UserSession.getInstance();
        context = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Clears any views already in the container. The layout is inflated with attachToRoot
        // false, and the fragment manager adds the returned view.
        container.removeAllViews();

        AppConfig.logIfEnabled("LanguageSetup", "onCreateView");

        rootView = inflater.inflate(AppResources.LayoutRes.language_setup, container, false);
        MainTabActivity.setTitleText(title);

        // Only the exact string "true" requires a login; any other value, or a missing flag, skips
        // the session check.
        if (loginFlag != null && loginFlag.equals("true")) {
            if (userSession != null && userSession.getUserId() != null && userSession.getPassword() != null) {
                AppConfig.logIfEnabled("mydebug", "user login OK");
                initSwitch();
                setSwitchListener();
            } else {
                AppConfig.logIfEnabled("mydebug", "needs to log in");
            }
        } else {
            AppConfig.logIfEnabled("mydebug", "does't need to log in");
            initSwitch();
            setSwitchListener();
        }

        return rootView;
    }

    private void initSwitch() {
        languageSwitch = (Switch) rootView.findViewById(AppResources.IdRes.switch1);
        SharedPreferences sharedPreferences = context.getSharedPreferences("supports_languages", Context.MODE_PRIVATE);
        // The switch turns on only for a stored "1"; any other value leaves it off.
        String onOrOff = sharedPreferences.getString("", "");
        statusText = (TextView) rootView.findViewById(AppResources.IdRes.textView2);

        if (onOrOff.equals("1")) {
            languageSwitch.setChecked(true);
            statusText.setText("");
        } else {
            languageSwitch.setChecked(false);
            statusText.setText("");
        }
    }

    /**
     * The listener is attached after initSwitch, so the initial setChecked does not trigger a save
     * or a toast.
     */
    private void setSwitchListener() {
        languageSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Uses the same preferences file and key that initSwitch reads, so the choice
                // survives a restart.
                SharedPreferences.Editor editor = context.getSharedPreferences("supports_languages", Context.MODE_PRIVATE).edit();
                if (isChecked) {
                    editor.putString("", "1");
                    Toast.makeText(LanguageSetupFragment.this.context, "", Toast.LENGTH_SHORT).show();
                    statusText.setText("");
                } else {
                    editor.putString("", "0");
                    Toast.makeText(LanguageSetupFragment.this.context, "", Toast.LENGTH_SHORT).show();
                    statusText.setText("");
                }
                // commit writes synchronously and returns once the value is stored.
                editor.commit();
            }
        });
    }
}
