/*
 * Spinner that also passes a repeated pick of the current position to the item-selected listener.
 */
package com.meltevel.lokitime.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that also reports picking the item that is already selected.
 */
public class NDSpinner extends Spinner {
    public NDSpinner(Context context) {
        super(context);
    }

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // The check runs before the super call, because afterwards the selection always equals
        // position.
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (same) reselected(position);
    }

    @Override
    public void setSelection(int position) {
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position);
        if (same) reselected(position);
    }

    /**
     * Reports the current view and id, as the spinner would for a change of selection.
     */
    private void reselected(int position) {
        if (getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
