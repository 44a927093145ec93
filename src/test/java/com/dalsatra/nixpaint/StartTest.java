/*
 * Smoke tests that each entry activity can be created and resumed under Robolectric and shows its
 * first content.
 */
package com.dalsatra.nixpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.dalsatra.nixpaint.ui.ScanFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void welcomeStarts() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // Only checks that the title_line view was inflated; its content is not checked.
        assertNotNull(controller.get().findViewById(R.id.title_line));
    }

    @Test
    public void mainStarts() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Fragment f = controller.get().getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        // Classes are compared exactly, so a subclass of ScanFragment as the start screen would
        // fail here.
        assertEquals(ScanFragment.class, f.getClass());
    }
}
