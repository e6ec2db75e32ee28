/*
 * Holds one form choice field: localized labels, a list of options, and either one selected value
 * or a selected flag on each option. getText and SelectItem.getText pick the label for
 * AppConfig.currentLang and fall back to the "zh" entry. getValueText2 turns the current selection
 * into display text.
 */
package jaltetix.phone.form;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jaltetix.phone.guide.AppConfig;

public class SelectField {

	public String key;
	public HashMap<String, String> labels;
	public List<SelectItem> items = new ArrayList<SelectItem>();
	public String selectedValue;
	public boolean multiSelect;
	public int index;

	/**
	 * Returns null when the map has neither the current language nor "zh"; labels must be set
	 * before this is called.
	 */
	public String getText() {
		String lang = AppConfig.currentLang;
		String t = labels.get(lang);
		if (t == null)
			t = labels.get("zh");
		return t;
	}

	/**
	 * With single select, returns the label of the first item whose value matches selectedValue
	 * ignoring case, or "" if none matches; with multi select, joins the labels of the flagged
	 * items with ", ", e.g. A and C flagged gives "A, C".
	 */
	public String getValueText2() {
		if (multiSelect == false) {

			Log.d("mydebug", "selectedValue = " + selectedValue);
			for (int i = 0; i < items.size(); i++) {
				SelectItem item = items.get(i);
				String v = item.value;
				if (v.equalsIgnoreCase(selectedValue)) {
					Log.d("mydebug", "getValueText() = " + item.getText());
					return item.getText();
				}
			}

			return "";
		} else {
			String result = "";
			for (int i = 0; i < items.size(); i++) {
				SelectItem item = items.get(i);
				if (item.selected) {
					String t = item.getText();
					result = result + ((result.length() == 0) ? "" : ", ") + t;
				}
			}
			return result;
		}
	}

	public void addItem(String value, HashMap<String, String> labels) {
		SelectItem item = new SelectItem();
		item.value = value;
		item.labels = labels;
		items.add(item);
	}

	public class SelectItem {
		public String value;
		public HashMap<String, String> labels;
		public boolean selected;

		public String getText() {
			String lang = AppConfig.currentLang;
			String t = labels.get(lang);
			if (t == null)
				t = labels.get("zh");
			return t;

		}
	}
}
