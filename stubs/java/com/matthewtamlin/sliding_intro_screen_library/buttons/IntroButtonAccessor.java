// Stand-in for the sliding intro screen library's button accessor (not served by any registry):
// sets the label and the click listener of one IntroButton.
package com.matthewtamlin.sliding_intro_screen_library.buttons;

import android.view.View;

public final class IntroButtonAccessor {
    private final IntroButton button;

    public IntroButtonAccessor(IntroButton button) {
        this.button = button;
    }

    /** Sets the label; the behaviour class is not used here. */
    public void setText(CharSequence text, Class<? extends IntroButton.Behaviour> behaviourClass) {
        button.setText(text);
    }

    /** Sets a listener that runs before the button's behaviour. */
    public void setOnClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }
}
