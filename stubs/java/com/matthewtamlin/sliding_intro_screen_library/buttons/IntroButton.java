// Stand-in for the sliding intro screen library's button (not served by any registry): a button
// whose click runs an extra listener and then its behaviour.
package com.matthewtamlin.sliding_intro_screen_library.buttons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

public class IntroButton extends Button {
    /** What a click does. */
    public interface Behaviour {
        void run(Activity activity);
    }

    /** Commits the preferences editor, then starts the next activity. */
    public static class ProgressToNextActivity implements Behaviour {
        private final Intent intent;
        private final SharedPreferences.Editor editor;

        public ProgressToNextActivity(Intent intent, SharedPreferences.Editor editor) {
            this.intent = intent;
            this.editor = editor;
        }

        @Override
        public void run(Activity activity) {
            if (editor != null) editor.commit();
            activity.startActivity(intent);
        }
    }

    private Behaviour behaviour;
    private View.OnClickListener extraListener;

    public IntroButton(Context context) {
        super(context);
        super.setOnClickListener(view -> {
            if (extraListener != null) extraListener.onClick(view);
            if (behaviour != null) behaviour.run((Activity) getContext());
        });
    }

    public void setBehaviour(Behaviour behaviour) {
        this.behaviour = behaviour;
    }

    /** Sets a listener that runs before the behaviour. */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        extraListener = listener;
    }
}
