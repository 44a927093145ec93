/*
 * Drives the welcome pager of WelcomeActivity. launch builds the activity and finds its
 * LockableViewPager, page and showPage reach each page's view, and answer picks the first option
 * of a survey popup. The tests check the page background colours and that the sensor question on
 * page 3 locks the pager until it is answered. They also check that a negative answer opens the
 * learn-more link and finishes, and that survey answers are stored and logged before MainActivity
 * starts. A user who has already answered goes straight to MainActivity. Every test starts from
 * cleared singletons.
 */
package com.dalsatra.nixpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.buildware.widget.indeterm.IndeterminateCheckBox;
import com.dalsatra.nixpaint.util.AppPreferences;
import com.matthewtamlin.sliding_intro_screen_library.buttons.IntroButton;
import com.matthewtamlin.sliding_intro_screen_library.core.LockableViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private WelcomeActivity activity;
    private LockableViewPager pager;

    @Before
    public void start() throws Exception {
        TestSupport.resetSingletons();
    }

    private void launch() {
        activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Work posted during setup runs before the pager is looked up.
        ShadowLooper.idleMainLooper();
        pager = TestSupport.find(activity.getWindow().getDecorView(), LockableViewPager.class);
    }

    private View page(int index) {
        // This only works for a page the pager has already created, since the fragment's view is
        // used directly.
        Fragment fragment = ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
        return fragment.getView();
    }

    private void showPage(int index) {
        // Passing false skips the scroll animation, so the page change completes within the
        // following idle.
        pager.setCurrentItem(index, false);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pagesShowTheirColoursAndTheSensorPageLocksUntilAnswered() {
        launch();
        // Background colours are compared as packed ARGB ints read from the pager's ColorDrawable.
        assertEquals(-1753552, ((ColorDrawable) pager.getBackground()).getColor());
        showPage(1);
        assertEquals(-1149404, ((ColorDrawable) pager.getBackground()).getColor());
        showPage(3);
        assertEquals(LockableViewPager.LockMode.FULLY_LOCKED, pager.getLockMode());
        // An attempt to leave the fully locked page 3 must leave the pager at index 3.
        showPage(4);
        assertEquals(3, pager.getCurrentItem());

        // The positive button records the answer and moves the pager on. The idle lets that page
        // change run before the checks.
        page(3).findViewById(R.id.button_positive).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, AppPreferences.getUserHasNix(activity));
        assertEquals(4, pager.getCurrentItem());
        assertEquals(LockableViewPager.LockMode.UNLOCKED, pager.getLockMode());
    }

    @Test
    public void noSensorOpensLearnMoreAndFinishes() {
        launch();
        showPage(3);
        page(3).findViewById(R.id.button_negative).performClick();
        // No idle comes before these checks, because the preference write, the browser intent and
        // finish all happen within the click.
        assertEquals(1, AppPreferences.getUserHasNix(activity));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.url_learn_more), browser.getDataString());
        assertTrue(activity.isFinishing());
    }

    private void answer(int buttonId) {
        page(4).findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        // The choices appear in a popup window, not in the page, so the list is looked up in the
        // application's latest popup. Position 0 is chosen each time, which the survey test later
        // reads back as Home, Under 25 and Female.
        ListView items = TestSupport.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        items.performItemClick(null, 0, items.getAdapter().getItemId(0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void surveyAnswersAreSavedAndLoggedAndDoneStartsMain() {
        // Storing 2 as the has-sensor value before launch makes the activity open on the survey
        // page, index 4.
        AppPreferences.setUserHasNix(RuntimeEnvironment.getApplication(), 2);
        launch();
        assertEquals(4, pager.getCurrentItem());
        IntroButton done = TestSupport.find(activity.getWindow().getDecorView(), IntroButton.class);
        // Done stays disabled until all three answers and the consent box are set.
        assertFalse(done.isEnabled());
        // The survey fragment is taken from the pager adapter so its answers can be read as
        // strings.
        com.dalsatra.nixpaint.ui.WelcomeSurveyFragment survey = (com.dalsatra.nixpaint.ui.WelcomeSurveyFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(4);
        // Nothing chosen yet reads as empty answers.
        assertEquals("", survey.getUsageString(activity) + survey.getAgeString(activity) + survey.getGenderString(activity));

        answer(R.id.usage_button);
        answer(R.id.age_button);
        answer(R.id.gender_button);
        ((IndeterminateCheckBox) page(4).findViewById(R.id.consent_checkbox)).setChecked(true);
        assertTrue(done.isEnabled());
        done.performClick();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Home", preferences.getString("survey_usage", null));
        assertEquals("Under 25", preferences.getString("survey_age", null));
        assertEquals("Female", preferences.getString("survey_gender", null));
        assertTrue(AppPreferences.isUserCompletedSurvey(activity));
        // The analytics event is checked through log lines under the FirebaseAnalytics tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("welcome_screen_survey_finished")));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void returningUserGoesStraightToMain() {
        AppPreferences.setUserHasNix(RuntimeEnvironment.getApplication(), 2);
        // commit writes synchronously, so the completed flag is stored before launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("user_completed_survey", true).commit();
        launch();
        // The redirect is checked as the next activity started by this one.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
