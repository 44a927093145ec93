// Stand-in for the indeterminate checkbox library, which no registry here serves: a checkbox with
// a third, indeterminate state (shown half-transparent), whose state is TRUE, FALSE or null.
package com.buildware.widget.indeterm;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class IndeterminateCheckBox extends AppCompatCheckBox {

    public interface OnStateChangedListener {
        void onStateChanged(IndeterminateCheckBox checkBox, Boolean state);
    }

    private boolean indeterminate;
    private OnStateChangedListener stateListener;

    public IndeterminateCheckBox(Context context) {
        super(context);
    }

    public IndeterminateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        stateListener = listener;
    }

    /** TRUE or FALSE, or null while indeterminate. */
    public Boolean getState() {
        return indeterminate ? null : isChecked();
    }

    /** A null state makes the box indeterminate. */
    public void setState(Boolean state) {
        if (state == null) {
            setIndeterminate(true);
        } else {
            setChecked(state);
        }
    }

    public void setIndeterminate(boolean value) {
        if (indeterminate != value) {
            indeterminate = value;
            // Half opacity marks the indeterminate state here; the library draws a separate
            // indeterminate box image instead.
            setAlpha(value ? 0.5f : 1f);
            notifyState();
        }
    }

    @Override
    public void setChecked(boolean checked) {
        boolean changed = indeterminate || checked != isChecked();
        indeterminate = false;
        setAlpha(1f);
        super.setChecked(checked);
        if (changed) notifyState();
    }

    private void notifyState() {
        if (stateListener != null) stateListener.onStateChanged(this, getState());
    }
}
