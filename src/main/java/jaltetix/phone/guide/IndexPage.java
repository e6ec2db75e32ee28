package jaltetix.phone.guide;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The grid home that the splash opens when NavigationBar's displayGridHome is on.
 */
public class IndexPage extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new TabContentFragment())
					.commit();
		}
	}
}
