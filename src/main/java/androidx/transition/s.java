package androidx.transition;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Delays each view's transition by how far it sits from the edge the slide comes from. The edge
 * defaults to Gravity.BOTTOM and the divisor b_4 to 3.
 */
public class s extends VisibilityPropagation {
    private int c = Gravity.BOTTOM;
    private float b_4 = 3.0F;

    public void j(int side) {
        this.c = side;
    }

    // Size of the scene root along the axis of the configured side.
    private int i(ViewGroup viewGroup) {
        int side = this.c;
        // LEFT, RIGHT, START and END (3, 5, 8388611, 8388613) move along x, so they scale by
        // width. Every other value scales by height.
        return (side == 3 || side == 5 || side == 8388611 || side == 8388613) ? viewGroup.getWidth() : viewGroup.getHeight();
    }

    @Override
    public long getStartDelay(ViewGroup viewGroup, Transition transition, TransitionValues startValues, TransitionValues endValues) {
        TransitionValues values;
        int direction;
        if (startValues == null && endValues == null) {
            return 0L;
        }
        Rect rect = transition.getEpicenter();
        // A view with no end values, or with e(startValues) of 0, is leaving. It is timed from its
        // start values and gets a negative delay.
        if (endValues == null || getViewVisibility(startValues) == 0) {
            values = startValues;
            direction = -1;
        } else {
            values = endValues;
            direction = 1;
        }
        int viewX = getViewX(values);
        int viewY = getViewY(values);
        int[] location = new int[2];
        viewGroup.getLocationOnScreen(location);
        // Adds the translation so the bounds match where the root is drawn, not only its laid-out
        // screen position.
        int left = location[0] + Math.round(viewGroup.getTranslationX());
        int top = location[1] + Math.round(viewGroup.getTranslationY());
        int right = left + viewGroup.getWidth();
        int bottom = top + viewGroup.getHeight();
        int centerX;
        int centerY;
        // The transition's epicenter, if set, replaces the root's center as the reference point.
        if (rect != null) {
            centerX = rect.centerX();
            centerY = rect.centerY();
        } else {
            centerX = (left + right) / 2;
            centerY = (top + bottom) / 2;
        }
        float distanceFraction = (float) h(viewGroup, viewX, viewY, centerX, centerY, left, top, right, bottom) / i(viewGroup);
        // Example: duration 300 and distance 540 on a 1080 px axis give 300 * 1 / 3 * 0.5 = 50 ms
        // entering, or -50 ms leaving.
        long duration = transition.getDuration();
        // A negative duration is replaced by 300 ms.
        return Math.round((duration < 0L ? 300L : duration) * direction / this.b_4 * distanceFraction);
    }

    // Distance from the view to the opposite edge plus its offset from the center along that edge.
    private int h(View view, int viewX, int viewY, int centerX, int centerY, int left, int top, int right, int bottom) {
        // Any side other than the six handled ones leaves distance at 0, so every view gets no
        // delay.
        int side = this.c;
        int distance = 0;
        // Resolve start/end against the layout direction (1 = right-to-left).
        if (side == 8388611) {
            side = androidx.core.view.ViewCompat.getLayoutDirection(view) == 1 ? 5 : 3;
        } else if (side == 8388613) {
            side = androidx.core.view.ViewCompat.getLayoutDirection(view) == 1 ? 3 : 5;
        }
        if (side == 3) {
            // Sliding from the left, views near the right edge are farthest. Example: right 1000,
            // viewX 200, 100 off center gives 900.
            distance = (right - viewX) + Math.abs(centerY - viewY);
        } else if (side == 5) {
            distance = (viewX - left) + Math.abs(centerY - viewY);
        } else if (side == 48) {
            distance = (bottom - viewY) + Math.abs(centerX - viewX);
        } else if (side == 80) {
            distance = (viewY - top) + Math.abs(centerX - viewX);
        }
        return distance;
    }
}
