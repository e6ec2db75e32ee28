/*
 * A single-choice dialog that lists the given items with one row checked. Tapping any row records
 * its position, marks the dialog confirmed and dismisses it. After dismissal, callers read
 * getSelected and isConfirmed. If the dialog is closed by touching outside or pressing Back,
 * isConfirmed stays false and getSelected still returns the starting position.
 */
package jaltetix.phone.targettype.hylib;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import jaltetix.phone.guide.R;

public class NotificationSettingDialog extends Dialog{
	
	
	private Context context;
	private String[] items;
	private int selected;
	private boolean confirmed = false;
	
	public NotificationSettingDialog(Context context,String[] items,int selected) {
		super(context);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView(R.layout.notification_setting_dialog);
		 // Sets the dialog width to half the screen width.
		 getWindow().getAttributes().width = context.getResources()
					.getDisplayMetrics().widthPixels / 2;
		 setCanceledOnTouchOutside(true);		
		this.context = context;
		this.items = items;
		this.selected = selected;
		// Runs after setContentView so findViewById can find the list view.
		bindList();
	}

	

	private void bindList() {
		ListView lv = (ListView) this.findViewById(R.id.notificationSettingLV);
		lv.setAdapter(new SettingItemAdapter(this.context, this.items,this.selected,this));
	}

	
	
	private class SettingItemAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private int selectedPosition;
		private NotificationSettingDialog owner;
		private int rowHeight;
		private String[] items;
	
		public SettingItemAdapter(Context context,String[] items,int selectedPosition,NotificationSettingDialog owner) {
			this.context = context;
			this.items = items;
			this.selectedPosition = selectedPosition;
			this.owner = owner;
			this.inflater = LayoutInflater.from(context);
			// Each row is one fifteenth of the screen height; a 1920-pixel-tall screen gives
			// 128-pixel rows.
			this.rowHeight = context.getResources().getDisplayMetrics().heightPixels / 15;
		}

		

		@Override
		public int getCount() {
			return items != null ? items.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is ignored.
			View view = this.inflater.inflate(
					R.layout.notification_setting_item_layout, null);
			view.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, rowHeight));
			
			TextView text = (TextView) view.findViewById(R.id.settingName);
			text.setText(items[position]);
			CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox);
			// Only the row at the starting position shows as checked; a tap closes the dialog
			// instead of moving the check.
			cb.setChecked(position == selectedPosition);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					owner.select(position);
				}
			});
			return view;
		}

	}

	public int getSelected() {
		return this.selected;
	}
	
	/**
	 * Called by every row's click listener; this is the only path that sets confirmed to true.
	 */
	public void select(int position) {
		selected = position;
		confirmed = true;
		dismiss();
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	
	
	
}
