/*
 * Runs the first-launch intro as a five-page slider: four welcome pages and a survey page, each
 * with its own background color from pageColors. onCreate reads stored preferences through
 * getStartupState to choose the opening page or to go straight to MainActivity. Page 3 stays
 * locked until the user answers its yes/no question through pageListener, which stores the answer
 * as 2 or 1. The final button is enabled only after a survey choice; clicking it saves and logs
 * the answers, and its behaviour carries an edit setting user_completed_survey and a MainActivity
 * intent.
 */
package com.dalsatra.nixpaint;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.matthewtamlin.sliding_intro_screen_library.background.ColorBlender;
import com.matthewtamlin.sliding_intro_screen_library.buttons.IntroButton;
import com.matthewtamlin.sliding_intro_screen_library.core.IntroActivity;
import com.matthewtamlin.sliding_intro_screen_library.core.LockableViewPager;
import com.matthewtamlin.sliding_intro_screen_library.transformers.MultiViewParallaxTransformer;
import com.dalsatra.nixpaint.ui.WelcomeScreenFragment;
import com.dalsatra.nixpaint.ui.WelcomeSurveyFragment;
import com.dalsatra.nixpaint.util.AppPreferences;
import com.dalsatra.nixpaint.util.PaintAnalytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class WelcomeActivity extends IntroActivity
{
    /* Background colors for the welcome pages */
    private static final int[] pageColors = {-1753552, -1149404, -13854142, -10504987, -9350766};

    FirebaseAnalytics analytics;
    WelcomeSurveyFragment colorFragment;
    /**
     * Set by the final-button click; onStop then finishes this activity.
     */
    boolean surveyCompleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate so the theme is in place before the library builds its
        // views.
        setTheme(R.style.NoActionBar);

        super.onCreate(savedInstanceState);

        int startupState = getStartupState();
        // State 5 means a stored answer and a completed survey, so the intro is skipped for
        // MainActivity.
        if (startupState == 5) {
            startActivity(new Intent(this, MainActivity.class));

            finish();
        }

        analytics = FirebaseAnalytics.getInstance(this);
        // Keeps in-app messages from appearing over the intro.
        FirebaseInAppMessaging.getInstance().setMessagesSuppressed(true);

        hideStatusBar();
        applyImageZoom();
        setupPageTransformer();
        addPageChangeListener();

        // The final button starts disabled; the survey listener set in generatePages enables it
        // once a choice is made.
        disableFinalButton(true);
        disableLeftButton(true);
        // A fixed locale keeps the upper-casing independent of the device language.
        getFinalButtonAccessor().setText(getString(R.string.action_done).toUpperCase(Locale.CANADA), null);

        // Page index from getStartupState: 0 for a first run, 4 to reopen on the survey.
        goToPage(startupState);

        // Ignored until generatePages has created the survey fragment. Answers are saved before they are
        // logged.
        getFinalButtonAccessor().setOnClickListener(view -> {
            if (colorFragment == null) return;

            surveyCompleted = true;
            AppPreferences.setSurveyAnswers(WelcomeActivity.this,
                    colorFragment.getUsageString(WelcomeActivity.this),
                    colorFragment.getAgeString(WelcomeActivity.this),
                    colorFragment.getGenderString(WelcomeActivity.this));

            PaintAnalytics.logWelcomeSurveyFinished(analytics, colorFragment.getUsageString(this),
                    colorFragment.getAgeString(this),
                    colorFragment.getGenderString(this));
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once the survey is done, finishing here drops this screen from the back stack after
        // MainActivity takes over.
        if (surveyCompleted) {
            finish();
        }
    }

    private void setupPageTransformer() {
        ColorBlender background = new ColorBlender(pageColors);
        setBackgroundManager(background);
    }

    private void addPageChangeListener() {
        addPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page 3 holds the yes/no question; while the stored answer is 0 the pager and
                // right button stay locked, leaving pageListener as the only way forward. Any
                // other page unlocks both.
                if (position == 3) {
                    if (AppPreferences.getUserHasNix(WelcomeActivity.this) == 0) {
                        setPagingLockMode(LockableViewPager.LockMode.FULLY_LOCKED);
                        disableRightButton(true);
                    }
                } else {
                    setPagingLockMode(LockableViewPager.LockMode.UNLOCKED);
                    disableRightButton(false);
                }
            }
        });
    }

    private void applyImageZoom() {
        MultiViewParallaxTransformer transformer = new MultiViewParallaxTransformer();
        transformer.withParallaxView(R.id.page_fragment_imageHolderFront, 1.2f);
        setPageTransformer(false, transformer);
    }

    WelcomeScreenFragment.WelcomeListener pageListener = new WelcomeScreenFragment.WelcomeListener() {
        @Override
        public void onPositiveClick(int position) {
            // 2 marks a yes; paging is unlocked before advancing because page 3 locked it.
            AppPreferences.setUserHasNix(WelcomeActivity.this, 2);
            setPagingLockMode(LockableViewPager.LockMode.UNLOCKED);
            goToNextPage();
        }

        @Override
        public void onNegativeClick(int position) {
            // 1 marks a no; the user is sent to the learn-more page and the intro closes.
            AppPreferences.setUserHasNix(WelcomeActivity.this, 1);
            setPagingLockMode(LockableViewPager.LockMode.UNLOCKED);
            openUrl(getString(R.string.url_learn_more));
            finish();
        }
    };

    @Override
    protected Collection<Fragment> generatePages(Bundle savedInstanceState) {
        ArrayList<Fragment> fragments = new ArrayList<>();

        // Indices 0 to 3 give four welcome pages; with the survey added there are five, one per
        // entry in pageColors.
        for (int i = 0; i < (pageColors.length - 1); i++) {
            WelcomeScreenFragment welcomeScreenFragment = WelcomeScreenFragment.newInstance(i);
            if (i == 3) {
                welcomeScreenFragment.setListener(pageListener);
            }
            fragments.add(welcomeScreenFragment);
        }

        colorFragment = new WelcomeSurveyFragment();
        // The final button follows the survey: it is enabled only while userSelected is true.
        colorFragment.setSurveyListener(userSelected -> disableFinalButton(!userSelected));

        fragments.add(colorFragment);

        return fragments;
    }

    @Override
    protected IntroButton.Behaviour generateFinalButtonBehaviour() {
        // The edit is not applied here; it is handed with the MainActivity intent to the final
        // button's behaviour.
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("user_completed_survey", true);

        Intent i = new Intent(this, MainActivity.class);

        return new IntroButton.ProgressToNextActivity(i, e);
    }

    private int getStartupState() {
        // Example: a stored answer of 1 with the survey not completed returns 4, opening on the
        // survey page.
        if (AppPreferences.getUserHasNix(this) == 0) {
            return 0;
        } else if (!AppPreferences.isUserCompletedSurvey(this)) {
            return 4;
        }

        return 5;
    }

    private View getContentView() {
        if (findViewById(android.R.id.content) != null) {
            return findViewById(android.R.id.content);
        }
        return getWindow().getDecorView().findViewById(android.R.id.content);
    }

    private void openUrl(final String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app can handle the view intent, so a snackbar reports it instead of the exception
            // propagating.
            Snackbar.make(getContentView(), getResources().getString(R.string.web_browser_error), Snackbar.LENGTH_LONG).show();
        }
    }
}
