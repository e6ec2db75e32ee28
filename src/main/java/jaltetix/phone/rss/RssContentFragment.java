/*
 * Shows one stored RSS item passed in the fragment arguments and marks it as read. onCreate reads
 * title, rssid and guid, then sets is_read to "true" on the matching RSS_content row. onCreateView
 * fills in the title, an optional publication date and the HTML description. When a guid exists,
 * it also adds a "read more" link that swaps a TargetTypeUrlFragment, with the guid as its URL,
 * into the tab content area.
 */
package jaltetix.phone.rss;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.AppResources.IdRes;
import jaltetix.phone.guide.AppResources.LayoutRes;
import jaltetix.phone.guide.AppResources.StringRes;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.targettype.TargetTypeUrlFragment;

public class RssContentFragment extends Fragment {

	private Bundle arguments;
	private View rootView;
	private String guid, rssId, title;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logIfEnabled("TargetTypeRssContent", "onCreate");
		arguments = getArguments();
		title = arguments.getString("title");
		rssId = arguments.getString("rssid");
		guid = arguments.getString("guid");
		
		RssDbHelper dbHelper = new RssDbHelper(getActivity());
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		
		// mark the item as read
		ContentValues values = new ContentValues();
		values.put("is_read", "true");
		// update returns the number of rows changed, and the result is logged. Because (rssid,
		// guid) is the table's primary key, it is 1 when the item is stored and 0 when no row
		// matches.
		int _id = database.update("RSS_content", values,
				  "`rssid` = ? and `guid`=?",
				  new String[] { String.valueOf(rssId), String.valueOf(guid) });

		AppConfig.logIfEnabled("int", ""+_id);
		// The database is closed right after this single write, so the fragment holds no open
		// connection afterwards.
		database.close();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The container's existing views are removed first. The inflate passes false so the
		// fragment manager, not this call, attaches the view.
		container.removeAllViews();

		rootView = inflater.inflate(LayoutRes.targettype_rss_content, container, false);

		TextView lblTitle = (TextView) rootView
				.findViewById(IdRes.titleText);

		TextView lblPubDate = (TextView) rootView
				.findViewById(IdRes.pubdateText);

		TextView lblDescription = (TextView) rootView
				.findViewById(IdRes.descriptionText);

		TextView lblLink = (TextView) rootView
				.findViewById(IdRes.linkText);
		
		lblTitle.setText(arguments.getString("title"));

		String isDisplayDateInRss = getActivity().getResources().getString(StringRes.rss_display_date_in_cp);
		// The date shows only when the string resource reads "true" in any case. Otherwise the
		// view is GONE and takes no space.
		if (isDisplayDateInRss != null && isDisplayDateInRss.equalsIgnoreCase("true")) {
			lblPubDate.setText(arguments.getString("pubdate"));
		} else {
			lblPubDate.setVisibility(View.GONE);
		}
		// LinkMovementMethod makes links inside the HTML description clickable.
		lblDescription.setMovementMethod(LinkMovementMethod.getInstance());
		lblDescription
				.setText(Html.fromHtml(arguments.getString("description")));
		// An empty description hides the view entirely instead of leaving a blank gap.
		if (arguments.getString("description").equals("")) {
			lblDescription.setVisibility(View.GONE);
		}
		String readMore = (String) getResources().getText(
				StringRes.rss_read_more);

		// The guid doubles as the article URL. With an empty guid, lblLink keeps its layout text
		// and gets no click handler.
		if (guid != null && guid.length() > 0) {
			SpannableString content = new SpannableString(readMore);
			// The underline covers the whole text, from 0 to its length, so the label looks like a
			// link.
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			lblLink.setText(content);
			lblLink.setTextColor(Color.parseColor("#0066FF"));

			lblLink.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle urlBundle = new Bundle();
					urlBundle.putString(AppConfig.targetUrlKey, guid);
					urlBundle.putString(AppConfig.textKey, title);
					FragmentTransaction transaction = getActivity()
							.getSupportFragmentManager()
							.beginTransaction();
					android.support.v4.app.Fragment urlFragment = new TargetTypeUrlFragment();
					urlFragment.setArguments(urlBundle);
					// replace together with addToBackStack(null) means pressing back returns to
					// this item.
					transaction.replace(
							AppResources.IdRes.realtabcontent,
							urlFragment);

					transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			});
		}

		MainTabActivity.setTitleText(title);
		return rootView;
	}
}
