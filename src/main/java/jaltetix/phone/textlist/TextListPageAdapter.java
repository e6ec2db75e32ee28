/*
 * Turns a list of row maps into list rows built from one fixed template. For each key, a row shows
 * one text line styled by its type, and a row can also show a count bubble, an image, a two-tone
 * leading strip and status icons. When the bundle carries batch actions, each row gets a checkbox.
 * Its state lives in checkBoxStates, which runs parallel to rows and groupKeys, and checking a row
 * also checks every row that shares its group key. checkBoxCount drives a support ActionMode whose
 * menu lists the batch actions. Choosing one either opens TargetTypeHyLibForm with the checked
 * states and rows, or asks for confirmation and lets submitBatch send a parameter string to the
 * submitter. Ending the mode clears every checkbox state and redraws the list.
 */
package jaltetix.phone.textlist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jaltetix.phone.adapters.BundleAwareAdapter;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.targettype.hylib.BasePageFragment;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibForm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The list position is the item id and the index into rows, checkBoxStates, groupKeys,
 * rowsAttributes, itemActions and batchNotes, so each of these per-row lists needs an entry for
 * every row.
 */
public class TextListPageAdapter extends BundleAwareAdapter {

    private final static String CLASS_TAG = TextListPageAdapter.class.getSimpleName();

    /**
     * Taken from the "param" entry of the batch action last clicked in onActionItemClicked, so
     * submitBatch can only run after a menu click has set it.
     */
    List<String> keyAttributes;
    /**
     * getCount returns the size of rows, and getRow and submitBatch index straight into it.
     */
    private List<Map<String, Object>> rows, pendingRows;
    /**
     * These lists are parallel by index: getView reads labels.get(i) and types.get(i) for every i
     * below keys.size(), so labels and types need at least as many entries as keys.
     */
    private List<String> labels, types, keys;
    /**
     * Used to reach the on-screen row view of a group sibling, so its checkbox can be ticked or
     * cleared directly.
     */
    public ListView listView;
    private Context context;
    ArrayList<Object> itemActions;
    private LayoutInflater inflater;
    /**
     * cellColor and cellImage come from the bundle and are passed on unchanged to build each row's
     * background drawable.
     */
    private String cellColor = null;
    private String cellImage = null;
    /**
     * These defaults hold only when no bundle is given; with a bundle, a missing boolean key reads
     * as false, so checkBoxEnable turns false unless the bundle sets it.
     */
    private boolean hasNext = true, showCheckBox = false, checkBoxEnable = true;
    /**
     * One entry per row, true when checked; it is created only when the bundle has "batchAction".
     */
    private List<Boolean> checkBoxStates;
    /**
     * Holds each row's group key. A row without one gets "null" plus its index (row 3 gets
     * "null3"), so in practice it matches only itself.
     */
    ArrayList<String> groupKeys;
    /**
     * Counts checked rows as the listeners see them. Zero ends the action mode, and getView treats
     * zero as "nothing checked" and clears the row's stored state.
     */
    private int checkBoxCount = 0;
    private Bundle bundle;
    private String title, method, module;
    /**
     * Stays null while no contextual mode is shown; the first checkbox tick creates it.
     */
    private ActionMode actionMode;
    /**
     * Per-row attribute maps; the "groupKey" and "targetType" entries are read.
     */
    List<Map<String, Object>> rowsAttributes;
    /**
     * Each entry holds "itemAction" (name, submitModule, submitMethod, confirmText), "param" and
     * "field"; menu item id i+1 stands for entry i.
     */
    private ArrayList<Map<String, Object>> batchActions;
    /**
     * Receives doAction from submitBatch, so setSubmitter must be called before any batch
     * submission without input fields.
     */
    private BasePageFragment submitter;
    private List<Map<String, String>> notes;
    /**
     * Per-row note maps. A non-empty one is read for its "disabled" and "disabledMessage" entries,
     * so both keys must be present.
     */
    private List<Map<String, String>> batchNotes;
    /**
     * A reference to this adapter, so the inner callbacks can call notifyDataSetChanged.
     */
    TextListPageAdapter adapter;

    // 紀錄 KeepSiteId Value
    private final String keepSiteIdKey = "KeepSiteId";
    // 紀錄 RegionId Value
    private final String regionIdKey = "RegionId";

    /**
     * Keeps the given lists as they are (not copied), so later changes the caller makes to them
     * show up here. It then reads the display and batch settings from the bundle.
     */
    public TextListPageAdapter(Context context, List<Map<String, Object>> rows, List<String> labels, List<String> keys, List<String> types, ActionMode actionMode, Bundle bundle, ListView listView) {
        this.listView = listView;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.rows = rows;
        this.labels = labels;
        this.types = types;
        this.keys = keys;
        this.actionMode = actionMode;
        this.bundle = bundle;
        if (this.bundle != null) {
            cellColor = this.bundle.getString(AppConfig.cellColorKey);
            cellImage = this.bundle.getString(AppConfig.cellImageTag);
            hasNext = this.bundle.getBoolean("hasNext");
            showCheckBox = this.bundle.getBoolean("showCheckBox");
            checkBoxEnable = this.bundle.getBoolean("CheckBoxEnable");
            title = this.bundle.getString("title");
            method = this.bundle.getString("method");
            module = this.bundle.getString("module");
            batchActions = (ArrayList<Map<String, Object>>) this.bundle.getSerializable("batchAction");
            batchNotes = (ArrayList<Map<String, String>>) this.bundle.getSerializable("batchNote");
            rowsAttributes = (List<Map<String, Object>>) this.bundle.getSerializable("rowsAttributes");
            itemActions = (ArrayList<Object>) this.bundle.getSerializable("itemActions");
            // Checkbox states and group keys are built only when batch actions exist. getView's
            // checkbox code reads checkBoxStates, so showCheckBox must come together with
            // "batchAction".
            if (batchActions != null) {
                AppConfig.logIfEnabled("batchAction", batchActions.toString());
                checkBoxStates = new ArrayList<Boolean>();
                groupKeys = new ArrayList<String>();
                // getCount uses rows, which is already assigned above; rowsAttributes needs an
                // entry for every row here.
                for (int i = 0; i < getCount(); i++) {
                    checkBoxStates.add(false);
                    if (rowsAttributes.get(i).get("groupKey") != null) {
                        groupKeys.add((String) rowsAttributes.get(i).get("groupKey"));
                    } else {
                        groupKeys.add("null" + i);
                    }
                }
                Log.d("mydebug", "checkBoxStateList.length = " + checkBoxStates.size() + ", groupKeyList.size = " + groupKeys.size());
                AppConfig.logIfEnabled("checkBoxStateList", checkBoxStates.size() + "");
            }
        }
        AppConfig.logIfEnabled("TextListPageAdapter2", "TextListPageAdapter2");
        AppConfig.logIfEnabled("getCount", getCount() + "");
        // Set last, once every field the inner callbacks read has been filled in.
        adapter = this;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppConfig.logIfEnabled("position", "" + position);
        View view = inflater.inflate(AppResources.LayoutRes.lp_hylib_template, null);
        if (showCheckBox) {
            CheckBox checkBox = (CheckBox) view.findViewById(AppResources.IdRes.checkBox);
            checkBox.setVisibility(View.VISIBLE);
            // A disabled checkbox is made INVISIBLE rather than GONE, so it keeps its space while
            // the disabled icon shows in its place.
            if (!checkBoxEnable) {
                checkBox.setVisibility(View.INVISIBLE);
                ImageView checkBoxDisableIcon = (ImageView) view.findViewById(AppResources.IdRes.checkBoxDisable);
                checkBoxDisableIcon.setVisibility(View.VISIBLE);
            }
            // A row whose note has "disabled" set to "true" gets the same disabled look, even when
            // checkboxes are enabled overall.
            if (batchNotes != null && batchNotes.get(position).size() > 0) {
                if (batchNotes.get(position).get("disabled").equals("true")) {
                    checkBox.setVisibility(View.INVISIBLE);
                    ImageView checkBoxDisableIcon = (ImageView) view.findViewById(AppResources.IdRes.checkBoxDisable);
                    checkBoxDisableIcon.setVisibility(View.VISIBLE);
                }
            }
            // After a reset (count zero), any stored state for this row is cleared first, so every
            // row draws unchecked until the user checks one.
            if (checkBoxCount == 0) {
                checkBox.setChecked(false);
                checkBoxStates.set(position, false);
            }
            // Restores the row's check from the list. This runs before the listener is attached,
            // so these setChecked calls are not counted as user changes.
            if (checkBoxStates.get(position)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            // Changes to checkboxes reached through listView fire these listeners too, so group
            // siblings add to or subtract from the count through their own listener, or through
            // the loop below when they are off-screen.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // 同 groupKey 的項目一併勾選或取消
                    if (isChecked) {
                        // The count is updated for this row first; siblings are counted separately
                        // below or by their own listeners.
                        checkBoxCount++;
                        Log.d("mydebug", "checkBoxCount++ @1, checkBoxCount = " + checkBoxCount);
                        checkBoxStates.set(position, true);
                        // Marks every unchecked row with the same group key. Example: rows A, B
                        // and C share a key and C is off-screen. Checking A gives count 1. Ticking
                        // B runs B's listener, which gives 2 and also marks C, which is
                        // off-screen, giving 3. A's loop then skips C because it is already true.
                        for (int i = 0; i < checkBoxStates.size(); i++) {
                            if (i == position) continue;
                            if (!groupKeys.get(i).equals(groupKeys.get(position))) continue;
                            if (checkBoxStates.get(i)) continue;
                            checkBoxStates.set(i, true);
                            // Subtracting the first visible position turns the row index into a
                            // child index. getChildAt returns null when the row is not on screen,
                            // so that sibling's listener never runs and it is counted here
                            // instead.
                            View v = listView.getChildAt(i - listView.getFirstVisiblePosition());
                            if (v != null) {
                                if (v.findViewById(AppResources.IdRes.checkBox) != null) {
                                    ((CheckBox) v.findViewById(AppResources.IdRes.checkBox)).setChecked(true);
                                }
                            } else {
                                checkBoxCount++;
                            }
                        }
                    } else {
                        // Unchecking mirrors the checking path: on-screen siblings lower the count
                        // through their own listeners, and off-screen siblings lower it here.
                        checkBoxCount--;
                        checkBoxStates.set(position, false);
                        for (int i = 0; i < checkBoxStates.size(); i++) {
                            if (i == position) continue;
                            if (!groupKeys.get(i).equals(groupKeys.get(position))) continue;
                            if (checkBoxStates.get(i)) {
                                checkBoxStates.set(i, false);
                                View v = listView.getChildAt(i - listView.getFirstVisiblePosition());
                                if (v != null) {
                                    if (v.findViewById(AppResources.IdRes.checkBox) != null){
                                        ((CheckBox) v.findViewById(AppResources.IdRes.checkBox)).setChecked(false);
                                    }
                                }else{
                                    checkBoxCount--;
                                }
                            }
                        }
                    }
                    // A sibling's listener may already have cleared the last check and finished
                    // the mode, so there is nothing left to show.
                    if (checkBoxCount == 0 && actionMode == null) {
                        return;
                    }
                    // The first check starts the contextual mode, so the context must be an
                    // AppCompatActivity.
                    if (actionMode == null) {
                        AppCompatActivity appcompatActivity = (AppCompatActivity) context;
                        actionMode = appcompatActivity.startSupportActionMode(new ActionModeCallback());
                    }
                    // Title and subtitle are refreshed on every change, and the subtitle carries
                    // the current count.
                    actionMode.setTitle(title);
                    actionMode.setSubtitle("選" + checkBoxCount + "筆");
                    // When the last check is cleared, the mode ends. finish() runs
                    // onDestroyActionMode, which clears every state and redraws the list.
                    if (checkBoxCount == 0) {
                        actionMode.finish();
                        actionMode = null;
                    }
                }
            });
        }
        /******************** 前導色條顯示兩種顏色 ****************/
        ImageView frontItemColorImg = (ImageView) view.findViewById(AppResources.IdRes.frontItemColorImg);
        // If the first strip color resource is white, the strip is hidden. Otherwise rows
        // alternate: position 4 gets color2 and position 5 gets color1.
        int color1 = context.getResources().getColor(AppResources.ColorRes.lp_left_color1);
        int color2 = context.getResources().getColor(AppResources.ColorRes.lp_left_color2);
        if (color1 == Color.WHITE) {
            frontItemColorImg.setVisibility(View.INVISIBLE);
        } else if (position % 2 == 0) {
            //偶數色
            frontItemColorImg.setBackgroundColor(color2);
        } else {
            //基數色
            frontItemColorImg.setBackgroundColor(color1);
        }

        /******************** 上色開始 ****************/
        LinearLayout listItems = (LinearLayout) view.findViewById(AppResources.IdRes.listItem);
        // One drawable instance is used as the background for both the outer and inner layouts.
        StateListDrawable stateListDrawable = AppConfig.createTintedStateDrawable(context, cellImage, cellColor);
        listItems.setBackgroundDrawable(stateListDrawable);
        LinearLayout itemLayout = (LinearLayout) view.findViewById(AppResources.IdRes.itemLayout);
        itemLayout.setBackgroundDrawable(stateListDrawable);
        ImageView moreIcon = (ImageView)view.findViewById(AppResources.IdRes.more_icon);
        ImageView contentEdit = (ImageView) view.findViewById(AppResources.IdRes.content_edit);
        // Rows with attributes but no "targetType" hide the more icon, and show the edit icon only
        // when that row's itemActions list is non-empty. Each itemActions entry must therefore be
        // a list.
        if (rowsAttributes != null && rowsAttributes.get(position).get("targetType") == null) {
            moreIcon.setVisibility(View.GONE);
            Log.d("mydebug", "position = "+position+", itemActions = "+itemActions);
            if (itemActions != null) {
                if (((ArrayList) itemActions.get(position)).size() > 0) {
                    contentEdit.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // In this branch the edit icon is also hidden explicitly when the row has no item
            // actions, so the layout's default visibility does not decide it.
            moreIcon.setVisibility(View.VISIBLE);
            if (itemActions != null) {
                if (((ArrayList) itemActions.get(position)).size() > 0) {
                    contentEdit.setVisibility(View.VISIBLE);
                } else {
                    contentEdit.setVisibility(View.GONE);
                }
            }
        }
        LinearLayout descript = (LinearLayout) view.findViewById(AppResources.IdRes.descript);
        // Each key adds at most one line. A row that lacks the key, or holds null for it, makes
        // toString throw, and that key is skipped. A null type and "normal" draw the same way, and
        // a type not listed here adds nothing.
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i).toString();
            String label = "";
            // The colon is added only for a non-empty label, so label "Name" with value "Tom"
            // shows "Name:Tom", while an empty label shows just "Tom".
            if (labels.get(i).length() > 0)
                label = labels.get(i) + ":";
            String value;
            try {
                value = getRow(position).get(key).toString();
            } catch (NullPointerException ignored) {
                continue;
            }
            if (types.get(i) == null) {
                TextView textView = new TextView(context);
                textView.setText(label + value);
                textView.setTextColor(Color.parseColor("#000000"));
                textView
                        .setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(AppResources.DimenRes.lib_list_normal));
                descript.addView(textView);
            } else if (types.get(i).equals("title")) {
                // Title values are XML-unescaped first, and they are bolded only on the
                // "BookQuery" method.
                value = AppConfig.unescapeXml(value);
                label = label + value;
                TextView textView = new TextView(context);
                textView.setText(label);
                textView.setTextColor(Color.parseColor("#000000"));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(AppResources.DimenRes.lib_list_title));
                if (method != null && method.equals("BookQuery")) {
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.getPaint().setFakeBoldText(true);
                }
                descript.addView(textView);
            } else if (types.get(i).equals("normal")) {
                TextView textView = new TextView(context);
                textView.setText(label + value);
                textView.setTextColor(Color.parseColor("#000000"));
                textView
                        .setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(AppResources.DimenRes.lib_list_normal));
                descript.addView(textView);
            } else if (types.get(i).equals("notice")) {
                TextView textView = new TextView(context);
                textView.setText(label + value);
                textView.setTextColor(Color.parseColor("#228b22"));
                textView
                        .setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(AppResources.DimenRes.lib_list_notice));
                descript.addView(textView);
            } else if (types.get(i).equals("warning")) {
                TextView textView = new TextView(context);
                textView.setText(label + value);
                textView.setTextColor(Color.parseColor("#dc143c"));
                textView
                        .setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(AppResources.DimenRes.lib_list_warning));
                descript.addView(textView);
            } else if (types.get(i).equals("bubble") || types.get(i).equals("count")) {
                TextView textView = (TextView) view.findViewById(AppResources.IdRes.bubble);
                textView.setText(" " + value + " ");
                textView.setGravity(Gravity.CENTER);
                textView.setVisibility(View.VISIBLE);
                textView.setTextColor(Color.WHITE);
                textView
                        .setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(AppResources.DimenRes.lib_list_count));
                GradientDrawable bubble = new GradientDrawable();
                bubble.setCornerRadius(10);
                bubble.setColor(Color.GRAY);
                if (Integer.parseInt(value) > 0) {
                    moreIcon.setVisibility(View.VISIBLE);
                    bubble.setColor(Color.YELLOW);
                    textView.setTextColor(Color.BLACK);
                }
                textView.setBackgroundDrawable(bubble);
            } else if (types.get(i).equals("image")) {
                if (view.findViewById(AppResources.IdRes.image) != null) {
                    ImageView image = (ImageView) view.findViewById(AppResources.IdRes.image);

                    // A value containing "http" is loaded with a progress bar, sized from integer
                    // resources times the screen density (60 at density 2.0 gives 120 pixels). Any
                    // other value is resolved as a local drawable.
                    if (value.contains("http")) {
                        int imageWidth = context.getResources().getInteger(AppResources.DimenRes.lib_list_image_width);
                        int imageHeight = context.getResources().getInteger(AppResources.DimenRes.lib_list_image_height);
                        float scale = context.getResources().getDisplayMetrics().density;
                        imageWidth = (int) (imageWidth * scale);
                        imageHeight = (int) (imageHeight * scale);
                        RelativeLayout imageLayout = (RelativeLayout) view.findViewById(AppResources.IdRes.imageLayout);
                        LinearLayout.LayoutParams imageLayoutParam = new LinearLayout.LayoutParams(imageWidth, imageHeight);
                        imageLayoutParam.gravity = Gravity.CENTER_VERTICAL;
                        imageLayout.setLayoutParams(imageLayoutParam);
                        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
                        image.setLayoutParams(imageParams);
                        ProgressBar progressBar = (ProgressBar) view.findViewById(AppResources.IdRes.progress_bar);
                        progressBar.setVisibility(View.VISIBLE);
                        AppConfig.loadImage(context, value, image, progressBar);
                    } else {
                        image.setImageDrawable(AppConfig.loadDrawable(context, value));
                        image.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // A non-empty "disabledMessage" is added as the last line of the row, after every key's
        // line.
        if (batchNotes != null && batchNotes.get(position).size() > 0) {
            if (batchNotes.get(position).get("disabledMessage").length() > 0) {
                TextView textView = new TextView(context);
                textView.setText(batchNotes.get(position).get("disabledMessage"));
                textView.setTextColor(Color.parseColor("#ffa500"));
                textView
                        .setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(AppResources.DimenRes.lib_list_normal));
                descript.addView(textView);
            }
        }
        return view;
    }

    /**
     * Lets the hosting screen check whether a contextual mode is open and reach it, for example to
     * finish it.
     */
    public ActionMode getActionMode() {
        return actionMode;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return getRow(position);
    }

    public Map<String, Object> getRow(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setNotes(List<Map<String, String>> notes) {
        this.notes = notes;
    }

    /**
     * Must be called before a batch action that submits without input fields, because submitBatch
     * calls doAction on this object.
     */
    public void setSubmitter(BasePageFragment submitter) {
        this.submitter = submitter;
    }


    /**
     * Builds "&parameter=" followed by key:values for every checked row, in row order. For
     * example, key "id" with rows 0 and 2 checked and ids 7 and 9 gives "&parameter=id:7,9". A
     * second key gets its own "&parameter=". submitter and actionMode must be set before this runs.
     */
    private void submitBatch(String action, String name) {
        StringBuffer parameterBuffer = new StringBuffer();
        AppConfig.logIfEnabled("checkBoxStateList", checkBoxStates.toString());
        parameterBuffer.append("&parameter=");
        AppConfig.logIfEnabled("BatchDebug", "keyAttributeList.size() = " + keyAttributes.size());
        for (int i = 0; i < keyAttributes.size(); i++) {
            // Only the second and later keys get a leading "&parameter=", since the first one was
            // appended before the loop.
            parameterBuffer.append((i > 0 ? "&parameter=" : "") + keyAttributes.get(i) + ":");
            boolean comma = true;
            // Rows are walked in index order, so the values follow list order, not the order in
            // which rows were checked.
            for (int j = 0; j < checkBoxStates.size(); j++) {
                if (checkBoxStates.get(j)) {
                    // 第一筆之前不加逗號
                    if (comma) {
                        parameterBuffer.append(rows.get(j).get(keyAttributes.get(i)));
                        comma = false;
                    } else {
                        parameterBuffer.append("," + rows.get(j).get(keyAttributes.get(i)));
                    }
                    AppConfig.logIfEnabled("BatchDebug", "listItemsData.get(j=" + j + ") = " + rows.get(j));
                }
                AppConfig.logIfEnabled("BatchDebug", "keyAttributeList.get(i=" + i + ") = " + keyAttributes.get(i));
                AppConfig.logIfEnabled("BatchDebug", "listItemsData.get(j).get(keyAttributeList.get(i)) = " + rows.get(j).get(keyAttributes.get(i)));
            }
        }
        AppConfig.logIfEnabled("parameterBuffer", parameterBuffer.toString());

        String actionUrl = action + parameterBuffer.toString();

        AppConfig.logIfEnabled("actionUrl", actionUrl);

        // The selection is sent first; the local states are cleared and the list redrawn only
        // afterwards.
        submitter.doAction(actionUrl, name);
        checkBoxCount = 0;
        AppConfig.logIfEnabled("!!!", "clear list");
        for (int i = 0; i < getCount(); i++) {
            checkBoxStates.set(i, false);
        }
        adapter.notifyDataSetChanged();
        // finish() also runs onDestroyActionMode, which clears the states again and nulls the
        // mode, so actionMode must still be open when the user confirms.
        actionMode.finish();
        actionMode = null;
    }

    /**
     * Builds the menu from batchActions and sends a chosen action either to an input form or to a
     * confirmed submission.
     */
    private final class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Menu item ids start at 1, so each batch action gets id i+1.
            for (int i = 0; i < batchActions.size(); i++) {
                Map<String, Object> data = batchActions.get(i);
                MenuItem action = menu.add(0, i + 1, 0, ((Map<String, Object>) data.get("itemAction")).get("name").toString());
                // 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM, so actions appear in the bar when there is
                // room.
                action.setShowAsAction(1);
            }
            return true;
        }

        // Called each time the action mode is shown. Always called after
        // onCreateActionMode, but may be called multiple times if the mode is
        // invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Replaced with a new empty list on every menu click.
            pendingRows = new ArrayList<Map<String, Object>>();
            AppConfig.logIfEnabled(CLASS_TAG, "onActionItemClicked");
            AppConfig.logIfEnabled(CLASS_TAG, "onActionItemClicked checkBoxStateList size:" + checkBoxStates.toString());
            AppConfig.logIfEnabled(CLASS_TAG, "onActionItemClicked batchAction.size():" + batchActions.size());
            AppConfig.logIfEnabled(CLASS_TAG, "onActionItemClicked item.getItemId():" + item.getItemId());
            // Id k maps to index k-1 (id 2 selects batchActions entry 1); ids past the end of the
            // list do nothing, but the click is still reported as handled.
            if (batchActions.size() > item.getItemId() - 1) {
                Map<String, Object> data = batchActions.get(item.getItemId() - 1);
                AppConfig.logIfEnabled("data", data.toString());
                // Stored here so that submitBatch, running later from a dialog button, knows which
                // row keys to send.
                keyAttributes = (List<String>) data.get("param");
                Map<String, Object> itemAction = (Map<String, Object>) data.get("itemAction");
                // The action string has the form "module:method", built from the action's submit
                // entries; submitBatch appends parameters to it.
                String action = itemAction.get("submitModule") + ":" + itemAction.get("submitMethod");
                String name = (String) itemAction.get("name");
                String confirmText = (String) itemAction.get("confirmText");
                if (confirmText != null) {
                    AppConfig.logIfEnabled("confirmText", confirmText);
                }
                AppConfig.logIfEnabled("action", action);

                List<Map<String, Object>> inputs = (List<Map<String, Object>>) data.get("field");
                List<String> param = (List<String>) data.get("param");

                // An action with input fields opens the form fragment in the main content area, on
                // the back stack, and passes it the rows and checked states instead of submitting
                // here.
                if (inputs != null && inputs.size() > 0) {
                    FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString("title", name);
                    bundle.putString("action", action);
                    bundle.putString("confirmText", confirmText);
                    bundle.putString("name", name);
                    bundle.putSerializable("data", (Serializable) inputs);
                    bundle.putSerializable("KeyAttribute", (Serializable) param);
                    // States are copied into a boolean array before the mode is finished below,
                    // because finishing clears checkBoxStates while the form still needs the
                    // selection.
                    boolean[] checkBoxState = new boolean[checkBoxStates.size()];
                    int index = 0;
                    for (boolean aBoolean : checkBoxStates) {
                        checkBoxState[index++] = aBoolean;
                    }
                    bundle.putBooleanArray("checkBoxStateList", checkBoxState);
                    bundle.putSerializable("rows", (Serializable) rows);
                    Fragment _fragment = new TargetTypeHyLibForm();
                    _fragment.setArguments(bundle);
                    ft.replace(AppResources.IdRes.realtabcontent, _fragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                    ft.addToBackStack(null);
                    ft.commit();
                    if (actionMode != null) {
                        actionMode.finish();
                        actionMode = null;
                    }
                } else {
                    AppConfig.logIfEnabled("no input", "no input");
                    // Without input fields, the user must confirm first, using confirmText or a
                    // default question built from the action name. Cancel leaves the mode and the
                    // selection as they were.
                    if (confirmText != null && confirmText.length() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("訊息");
                        builder.setMessage(confirmText);
                        builder.setCancelable(false);
                        builder.setNegativeButton(AppResources.StringRes.common_cancel, null);
                        builder.setPositiveButton(AppResources.StringRes.common_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                submitBatch(action, name);
                            }
                        });
                        builder.show();
                    } else {
                        Log.e("123", "123");
                        new AlertDialog.Builder(context).setTitle("訊息").setMessage("您確定要" + name + "嗎？")
                                .setNegativeButton(AppResources.StringRes.common_cancel, null)
                                .setPositiveButton(AppResources.StringRes.common_confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        submitBatch(action, name);
                                    }
                                }).show();
                    }
                }
            }

            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Runs however the mode ends: every state is cleared and the list is redrawn, so
            // getView sees a zero count and draws all rows unchecked.
            checkBoxCount = 0;
            AppConfig.logIfEnabled("!!!", "clear list");
            for (int i = 0; i < getCount(); i++) {
                checkBoxStates.set(i, false);
            }
            checkBoxCount = 0;
            adapter.notifyDataSetChanged();
            actionMode = null;
        }
    }

}
