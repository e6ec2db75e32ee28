/*
 * A Spinner that opens a multi-choice dialog instead of its dropdown and shows a one-line summary
 * of the choices. The checked array is shared with the dialog, which writes each toggle into it
 * directly. Closing the dialog with OK or by cancelling rebuilds the summary adapter and passes
 * the array to the listener. setup must be called with a non-empty list before the spinner is
 * clicked.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class MultiChoiceSpinner extends Spinner implements
		DialogInterface.OnCancelListener,
		DialogInterface.OnMultiChoiceClickListener {

	private List<String> items;
	/**
	 * Runs parallel to items: checked[i] is true when items.get(i) is selected.
	 */
	private boolean[] checked;
	private ArrayAdapter<String> adapter;
	private String defaultText;
	private SelectionListener listener;

	AlertDialog.Builder dialogBuilder;

	public MultiChoiceSpinner(Context context) {
		super(context);
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (isChecked)
			checked[which] = true;
		else
			checked[which] = false;
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		boolean allUnchecked = true;
		for (int i = 0; i < items.size(); i++)
			if (checked[i])
				allUnchecked = false;

		// Forces at least one selection by re-checking the first item when the user clears all of
		// them.
		if (allUnchecked)
			checked[0] = true;

		// the joined list is shown only when not every item is checked
		boolean someUnchecked = false;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			if (checked[i]) {
				buf.append(items.get(i));
				buf.append(", ");
			} else {
				someUnchecked = true;
			}
		}

		// With items A, B and C, checking A and C shows "A, C"; checking all three shows
		// defaultText.
		String displayedItem = defaultText;
		if (someUnchecked) {
			displayedItem = buf.toString();
			// Trims the trailing ", " added after the last selected item.
			if (displayedItem.length() > 2)
				displayedItem = displayedItem.substring(0, displayedItem
						.length() - 2);
		}

		adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item,
				new String[] { displayedItem });
		this.setAdapter(adapter);

		// The listener receives the same array instance the spinner keeps, not a copy.
		listener.onSelectionChanged(checked);
	}

	@Override
	public boolean performClick() {

		// A new builder is made on each click, so the dialog always starts from the current
		// checked state.
		dialogBuilder = new AlertDialog.Builder(getContext());
		dialogBuilder.setMultiChoiceItems(
				  items.toArray(new CharSequence[items.size()]), checked,
						this);

		dialogBuilder.setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel(); // when ok -> same as onCancel
				}
			});
		dialogBuilder.setOnCancelListener(this);
		dialogBuilder.show();

		// Returns true without calling super, so the Spinner's own dropdown never opens.
		return true;
	}

	public void setup(
				List<String> _items,
				String _defaultText,
				SelectionListener _listener) {
		items = _items;
		defaultText = _defaultText;
		listener = _listener;

		// Calling setup resets every selection; the list must have at least one item because index
		// 0 is written next.
		checked = new boolean[items.size()];
		checked[0] = true; // default select the first item

		adapter = new ArrayAdapter<String>(
			getContext(),
			android.R.layout.simple_spinner_item,
			new String[] { defaultText });
		setAdapter(adapter);
	}

	/**
	 * Returns the checked indexes in ascending order.
	 */
	public List<Integer> getSelectedPositionList() {
		List<Integer> selectedPositions = new ArrayList<Integer>();
		for (int position = 0; position < items.size(); position++){
			if (checked[position])
				selectedPositions.add(position);
		}
		return selectedPositions;
	}

	public interface SelectionListener {
		void onSelectionChanged(boolean[] selected);
	}
}
