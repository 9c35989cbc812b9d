/*
 * Shows a label and a spinner of SelectableItems and reports selections to one listener. setItems
 * installs a new adapter and records whether position 0 is an empty entry; getSelectedItem and
 * trySelectKey shift positions by one in that case. A touch listener marks user interaction, and
 * setItems and trySelectKey clear the mark, so when the force flag is set, selection callbacks
 * caused by code are dropped. The row must be bound before setItems, setLabel or hideLabel, which
 * use the views found in onBind.
 */
package app.form;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrirex.rblibv2.rbform.R;

import java.util.List;

/**
 * Row with a label and a drop-down of SelectableItems (shown through FormSpinnerAdapter). The
 * listener hears each selection; with forceRequireNotifyOnUserInteracts only selections the user
 * makes are reported, not those made from code.
 */
public class LabeledSpinnerRow extends FormRow {

    public interface SpinnerSelectionListener {
        void onSelected(LabeledSpinnerRow owner, SelectableItem selectedItem);
    }

    /**
     * Fixed at construction. FormBuilder.findRowOfType passes its hasEmptyItem argument here.
     */
    private final boolean forceRequireNotifyOnUserInteracts;
    private TextView labelView;
    private Spinner spinner;
    private List<? extends SelectableItem> items;
    private boolean hasEmptyItem;
    private SpinnerSelectionListener listener;
    /**
     * Set when a touch is released. Cleared whenever code replaces the items or changes the
     * selection.
     */
    private boolean userTouched;

    public LabeledSpinnerRow() {
        this(false);
    }

    public LabeledSpinnerRow(boolean forceRequireNotifyOnUserInteracts) {
        this.forceRequireNotifyOnUserInteracts = forceRequireNotifyOnUserInteracts;
    }

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, FormBuilder formBuilder) {
        return layoutInflater.inflate(R.layout.form_row_spinner, viewGroup, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBind(FormBuilder formBuilder, View view, FormSection section) {
        super.onBind(formBuilder, view, section);
        labelView = (TextView) findViewById(R.id.tvLabel);
        spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setOnTouchListener((v, event) -> {
            // Only the release counts, so the touch that opens the drop-down marks the interaction
            // before the user picks. Returning false lets the spinner handle the touch as usual.
            if (event.getAction() == MotionEvent.ACTION_UP)
                userTouched = true;
            return false;
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Called for selections made by code and by the user alike. notifySelection
                // decides which to pass on.
                notifySelection();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void notifySelection() {
        // With no listener nothing is done. With the force flag set and no touch since the last
        // setItems or trySelectKey, the event is treated as made by code.
        if (listener == null || (forceRequireNotifyOnUserInteracts && !userTouched))
            return;
        SelectableItem item = getSelectedItem();
        // The empty entry or an out-of-range position yields null, so choosing the empty entry is
        // never reported.
        if (item != null)
            listener.onSelected(this, item);
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public LabeledSpinnerRow setLabel(CharSequence label) {
        labelView.setText(label);
        labelView.setVisibility(View.VISIBLE);
        return this;
    }

    public LabeledSpinnerRow hideLabel() {
        labelView.setVisibility(View.GONE);
        return this;
    }

    /**
     * Replaces the items; the layouts are the closed item's and the drop-down's (-1 or 0 for the
     * defaults). The selection goes back to the first position.
     */
    public LabeledSpinnerRow setItems(List<? extends SelectableItem> items, boolean hasEmptyItem, int itemLayout, int dropdownLayout) {
        this.items = items;
        this.hasEmptyItem = hasEmptyItem;
        FormSpinnerAdapter adapter = new FormSpinnerAdapter(items, hasEmptyItem);
        // 0 or -1 keeps the adapter's own layout.
        if (itemLayout > 0)
            adapter.setItemLayout(itemLayout);
        if (dropdownLayout > 0)
            adapter.setDropdownLayout(dropdownLayout);
        // Cleared before setAdapter, because a new adapter can make the spinner select a position
        // and fire onItemSelected.
        userTouched = false;
        spinner.setAdapter(adapter);
        return this;
    }

    public LabeledSpinnerRow withListener(SpinnerSelectionListener listener) {
        this.listener = listener;
        return this;
    }

    public SelectableItem getSelectedItem() {
        if (items == null)
            return null;
        // Example with hasEmptyItem: spinner position 0 gives -1 and so null; position 3 gives the
        // item at index 2.
        int position = spinner.getSelectedItemPosition() - (hasEmptyItem ? 1 : 0);
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /**
     * Selects the item with this key; false when no item has it.
     */
    public boolean trySelectKey(String key, boolean animate) {
        if (items == null)
            return false;
        for (int i = 0; i < items.size(); i++) {
            String value = items.get(i).getValue();
            // A null key matches an item whose value is null.
            if (value == null ? key == null : value.equals(key)) {
                // Cleared before setSelection, so the callback it triggers is not reported as a
                // user choice when the force flag is set.
                userTouched = false;
                // Example: item index 1 with an empty entry maps to spinner position 2.
                spinner.setSelection(i + (hasEmptyItem ? 1 : 0), animate);
                return true;
            }
        }
        return false;
    }

    public LabeledSpinnerRow selectKey(String key) {
        // The result is dropped, so an unknown key leaves the selection as it was.
        trySelectKey(key, false);
        return this;
    }
}
