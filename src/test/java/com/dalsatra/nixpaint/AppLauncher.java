/*
 * Drives one full run of the app under Robolectric. It starts the launcher activity, pages through
 * the welcome pager and answers the survey by picking the first entry of each popup list. It then
 * follows the started activity to the main screen and taps its bottom button twice. Taps go
 * through tap, which clicks the first shown view with an id and idles the main looper. Captures go
 * through show, whose shared counter numbers them in run order.
 */
package com.dalsatra.nixpaint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.buildware.widget.indeterm.IndeterminateCheckBox;
import com.matthewtamlin.sliding_intro_screen_library.buttons.IntroButton;
import com.matthewtamlin.sliding_intro_screen_library.core.LockableViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.cloud.VendorCloudStandIn;
import standin.nix.NixSensorStandIn;

/**
 * Starts the app as its host does: the stand-in cloud and sensor are set up, the manifest's
 * launcher activity is started through its launcher intent, and a user's taps drive it. Each
 * screen is written to target/screen-NN-name.png and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {NixSensorStandIn.class, NixSensorStandIn.Adapter.class})
public class AppLauncher {
    // show increments the counter before naming the file, so the first capture is numbered 01.
    private int screen;

    @Test
    public void launch() throws Exception {
        VendorCloudStandIn cloud = VendorCloudStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        NixSensorStandIn.register(app);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        // start() reads the class from the intent's component, which a category-only intent lacks,
        // so the resolved activity name is set here.
        launcher.setClassName(app, info.activityInfo.name);
        Activity welcome = start(launcher);

        LockableViewPager pager = TestSupport.find(welcome.getWindow().getDecorView(), LockableViewPager.class);
        for (int page = 1; page <= 3; page++) {
            // Jumping to the page without smooth scrolling leaves it settled when show captures
            // it.
            pager.setCurrentItem(page, false);
            show(welcome, "welcome-" + page);
        }
        tap(welcome, R.id.button_positive);
        show(welcome, "survey");
        for (int button : new int[] {R.id.usage_button, R.id.age_button, R.id.gender_button}) {
            tap(welcome, button);
            // Each button opens a popup; the latest popup window is the one just opened, and its
            // first list entry is chosen.
            ListView items = TestSupport.find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
            items.performItemClick(null, 0, items.getAdapter().getItemId(0));
        }
        shown(welcome.getWindow().getDecorView(), IndeterminateCheckBox.class).performClick();
        shown(welcome.getWindow().getDecorView(), IntroButton.class).performClick();
        show(welcome, "survey-done");

        // Finishing the survey starts the next activity; its intent is taken from the welcome
        // activity's shadow and started the same way.
        Activity main = start(shadowOf(welcome).getNextStartedActivity());
        TestSupport.runFor(2);
        show(main, "main");
        tap(main, R.id.bottom_button);
        // Each tap of the bottom button is followed by TestSupport.runFor(20) before capture, so
        // "connected" and "scanned" show the state after that wait.
        TestSupport.runFor(20);
        show(main, "connected");
        tap(main, R.id.bottom_button);
        TestSupport.runFor(20);
        show(main, "scanned");
        cloud.stop();
    }

    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling after setup runs work posted during creation before the first capture.
        ShadowLooper.idleMainLooper();
        show(activity, activity.getClass().getSimpleName());
        return activity;
    }

    private void tap(Activity activity, int id) {
        shown(activity.getWindow().getDecorView(), id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View shown(View root, int id) {
        return shown(root, view -> view.getId() == id);
    }

    private static <T extends View> T shown(View root, Class<T> type) {
        return type.cast(shown(root, type::isInstance));
    }

    /** The first shown view in the tree that matches, depth first. */
    private static View shown(View root, java.util.function.Predicate<View> match) {
        // A match counts only if it is shown, so a matching view under a hidden parent is skipped
        // and the search moves on to later siblings.
        if (match.test(root) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Writes the screen to a PNG and prints its visible texts. */
    private void show(Activity activity, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the view must already be laid out
        // with a nonzero width and height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Screen 1 is the launcher activity and 2 is welcome-1, so welcome-2 is written as
        // target/screen-03-welcome-2.png. The target directory must already exist, or
        // FileOutputStream throws.
        File file = new File("target", String.format("screen-%02d-%s.png", ++screen, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== " + file + "\n" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Skips views that are not shown or have no part on screen, which leaves out the texts of
        // off-screen pager pages.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
