/*
 * Gives the Robolectric tests their shared helpers, and resetSingletons is meant to run first in
 * each setup. resetSingletons clears static state left over from the previous test. runFor and
 * waitFor advance the main looper in steps and pause in real time between steps, so background
 * threads can post their results. find walks a view tree for the first view of a class. Both
 * looper helpers use the private sleep for a 50 ms real-time pause per step.
 */
package com.dalsatra.nixpaint;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalsatra.nixpaint.provider.InteriorDatabaseHelper;
import com.zenvetra.dalsatra_lib.NixDevice;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Shared steps of the Robolectric tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Robolectric keeps classes loaded from one test to the next, so the singletons and the file
     * provider's path cache still hold the previous test's application: drop them.
     */
    public static void resetSingletons() throws Exception {
        // Each field is reached by reflection, so if one of these names changes in the app or a
        // library, setup fails with NoSuchFieldException.
        for (Field field : new Field[] {InteriorDatabaseHelper.class.getDeclaredField("instance"),
                NixDevice.class.getDeclaredField("currentInstance"),
                LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            field.setAccessible(true);
            // The fields are static, so the receiver passed is null.
            field.set(null, null);
        }
        // The provider's path cache is emptied entry by entry rather than replaced.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }

    /** Runs the main looper through the given seconds, letting background threads catch up. */
    public static void runFor(double seconds) {
        // The loop takes four 250 ms steps per requested second and rounds fractions up. For
        // example, runFor(1.5) loops while i < 6.0, which is six steps and 1.5 s of looper time.
        // runFor(0.1) still runs one step.
        for (int i = 0; i < seconds * 4; i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            sleep();
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds of real time. */
    public static void waitFor(BooleanSupplier condition) {
        // 200 rounds with a 50 ms sleep each give about ten seconds of real time. On timeout the
        // loop just ends, and the caller's own assertion reports the failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            sleep();
        }
        // One last idle runs whatever the step that made the condition true posted, before the
        // caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** The first view of the type in the tree, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root is checked before its children, so a root of the type is returned itself. The
        // result is null when nothing in the tree matches.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // The interruption is wrapped so that runFor and waitFor need not declare
            // InterruptedException.
            throw new RuntimeException(e);
        }
    }
}
