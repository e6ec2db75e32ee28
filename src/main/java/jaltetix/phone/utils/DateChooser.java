/*
 * Compound view that shows a seven-day strip in a grid, with buttons that move it a week back or
 * forward. The inflating constructor sets baseTime to now, fills the parallel weekDates and
 * weekDays arrays, and wires up the grid and buttons. Each button shifts baseTime by seven days,
 * refills the arrays and refreshes. refreshView passes the first shown date to the menu listener,
 * sets the month label from it and hands the arrays to the adapter, so setMenuTypeListForTPML2
 * must be called before either button is pressed. The one-argument constructor inflates nothing
 * and sets up nothing beyond the context.
 */
package jaltetix.phone.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jaltetix.phone.guide.AppResources;

public class DateChooser extends RelativeLayout {
    private Context context;
    private Calendar calendar;
    private DateAdapter adapter;
    /**
     * Dates as yyyy/MM/dd strings, one per grid cell. After the first refresh the adapter shares
     * this array by reference.
     */
    private String[] weekDates = new String[7];
    /**
     * Day of week for each cell, from 0 for Sunday to 6 for Saturday (Calendar.DAY_OF_WEEK minus
     * one).
     */
    private int[] weekDays = new int[7];
    /**
     * Fixed at 4, so baseTime falls in cell 3, with three days before it and three after.
     */
    private int centerIndex;
    private long baseTime;
    /**
     * One day is 86,400,000 ms. The largest offset built from it, seven days, is 604,800,000,
     * which still fits in an int.
     */
    private int dayMillis = 24 * 60 * 60 * 1000;
    private jaltetix.phone.menu.MenuDateListener menuListener;

    public DateChooser(Context context) {
        super(context);
        this.context = context;
    }

    public DateChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        View root = View.inflate(context, AppResources.LayoutRes.date_chooser_layout, null);
        addView(root);

        calendar = Calendar.getInstance();
        baseTime = calendar.getTimeInMillis();
        centerIndex = 4;
        fillWeekDates();
        initGrid();
        initPrevButton();
        initNextButton();
    }

    /**
     * Stores the listener and refreshes at once, so the listener also loads data for the current
     * first date.
     */
    public void setMenuTypeListForTPML2(jaltetix.phone.menu.MenuDateListener listener) {
        menuListener = listener;
        refreshView();
    }

    // Fills seven consecutive days; baseTime goes into slot centerIndex - 1.
    private void fillWeekDates() {
        // Other code cuts this string with substring(0, 7) for the month label and substring(8,
        // 10) for the day. The pattern must therefore keep year/month first and a two-digit day at
        // characters 8 and 9.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        calendar.setTimeInMillis(baseTime);
        // The centre cell is written first. The two loops then fill cells 0 to 2 going back in
        // time and cells 4 to 6 going forward.
        weekDates[centerIndex - 1] = format.format(calendar.getTime());
        weekDays[centerIndex - 1] = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        for (int i = 0; i < centerIndex - 1; i++) {
            // For i = 0 the offset is 4 - 1 - 0 = 3 days back; for i = 2 it is 1 day back.
            calendar.setTimeInMillis(baseTime - (centerIndex - 1 - i) * dayMillis);
            weekDates[i] = format.format(calendar.getTime());
            weekDays[i] = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        }

        for (int i = 6; i > centerIndex - 1; i--) {
            // For i = 6 the offset is 6 - 4 + 1 = 3 days ahead; for i = 4 it is 1 day ahead.
            calendar.setTimeInMillis(baseTime + (i - centerIndex + 1) * dayMillis);
            weekDates[i] = format.format(calendar.getTime());
            weekDays[i] = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        }
    }

    private void initGrid() {
        GridView gridView = (GridView) findViewById(AppResources.IdRes.dateGridView);
        // Taps on a cell are accepted but do nothing.
        gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, final android.view.View view, final int position, long id) {
            }
        });
        adapter = new DateAdapter();
        gridView.setAdapter(adapter);
    }

    private void initPrevButton() {
        ImageButton preBtn = (ImageButton) findViewById(AppResources.IdRes.preWeekBtn);
        preBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The arrays are refilled before refreshView, so the listener and the grid both
                // see the new week.
                baseTime -= dayMillis * 7;
                fillWeekDates();
                refreshView();
            }
        });
    }

    private void initNextButton() {
        ImageButton nextBtn = (ImageButton) findViewById(AppResources.IdRes.nextWeekBtn);
        nextBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                baseTime += dayMillis * 7;
                fillWeekDates();
                refreshView();
            }
        });
    }

    private void refreshView() {
        // The month label shows yyyy/MM of the first cell, so a week that spans two months is
        // labelled with the earlier month.
        menuListener.loadNews(weekDates[0]);
        ((TextView) findViewById(AppResources.IdRes.monthTV)).setText(weekDates[0].substring(0, 7));
        adapter.setDates(weekDates);
        adapter.setWeekDays(weekDays);
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapter for exactly seven cells. It reads the arrays handed to it on each refresh and holds
     * fresh default arrays until then.
     */
    private class DateAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private String[] dates;
        private int[] weekDays;

        /**
         * Indexed by the weekDays values 0 to 6.
         */
        private String[] weekLabels = {
                "",
                "",
                "",
                "",
                "",
                "",
                ""
        };

        public DateAdapter() {
            dates = new String[7];
            weekDays = new int[7];
            inflater = LayoutInflater.from(context);
        }

        public void setDates(String[] dates) {
            this.dates = dates;
        }

        public void setWeekDays(int[] weekDays) {
            this.weekDays = weekDays;
        }

        public int getCount() {
            return 7;
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            DayViewHolder holder;

            // Reuses a recycled cell and its holder tag when the grid offers one, and inflates a
            // new cell only when none is given.
            if (convertView == null) {
                convertView = inflater.inflate(AppResources.LayoutRes.date_chooser_item_layout, null);
                holder = new DayViewHolder();
                holder.weekText = (TextView) convertView.findViewById(AppResources.IdRes.week);
                holder.dateText = (TextView) convertView.findViewById(AppResources.IdRes.date);
                convertView.setTag(holder);
            } else {
                holder = (DayViewHolder) convertView.getTag();
            }

            holder.weekText.setText(weekLabels[weekDays[position]]);
            // Characters 8 and 9 of yyyy/MM/dd are the two-digit day.
            holder.dateText.setText(dates[position].substring(8, 10));

            String color;

            // Sunday (0) and Saturday (6) each get their own colour choice; weekdays share one.
            if (weekDays[position] == 0) {
                color = "";
            } else if (weekDays[position] == 6) {
                color = "";
            } else {
                color = "";
            }

            // The colours ship blank, as do the week labels: the days keep the layout's colour.
            if (color.length() > 0) {
                holder.weekText.setTextColor(Color.parseColor(color));
                holder.dateText.setTextColor(Color.parseColor(color));
            }

            return convertView;
        }

        private class DayViewHolder {
            TextView weekText;
            TextView dateText;
        }
    }
}
