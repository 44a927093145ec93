/*
 * Shows one page of a four-page welcome sequence, chosen by the number given to newInstance.
 * onCreate reads that number from the arguments into page, and onCreateView inflates the layout
 * once and fills it through showPage. Pages 0 to 2 show only an image, a title and a message. Page
 * 3 also reveals two buttons, whose clicks are reported with the page number to an optional
 * WelcomeListener set through setListener.
 */
package com.dalsatra.nixpaint.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalsatra.nixpaint.R;

public class WelcomeScreenFragment extends Fragment {
    private View view;
    private Context context;
    private WelcomeListener listener;
    /**
     * Stays 0 when the fragment has no arguments, so the first page is shown by default.
     */
    private int page = 0;

    // Welcome screen items
    private ImageView welcomeImage;
    private TextView titleView;
    private TextView messageView;
    private LinearLayout buttonLayout;
    private Button positiveButton;
    private Button negativeButton;

    /**
     * Each click carries the page number, so one listener can serve several pages; only page 3
     * ever calls it.
     */
    public interface WelcomeListener {
        void onPositiveClick(int page);
        void onNegativeClick(int page);
    }

    public static WelcomeScreenFragment newInstance(int instance) {
        Bundle args = new Bundle();
        // This key must match the one onCreate reads to choose the page.
        args.putInt("argsInstance", instance);
        WelcomeScreenFragment welcomeScreenFragment = new WelcomeScreenFragment();
        welcomeScreenFragment.setArguments(args);
        return welcomeScreenFragment;
    }

    private void showPage() {
        welcomeImage = view.findViewById(R.id.welcome_image_view);
        titleView = view.findViewById(R.id.title_line);
        messageView = view.findViewById(R.id.message_line);
        buttonLayout = view.findViewById(R.id.button_layout);
        positiveButton = view.findViewById(R.id.button_positive);
        negativeButton = view.findViewById(R.id.button_negative);
        // The buttons start hidden and only page 3 reveals them. A number outside 0 to 3 matches
        // no case and leaves the layout's own image and text, with no buttons.
        buttonLayout.setVisibility(View.GONE);

        switch (page) {
            case 0:
                welcomeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.welcome_00_hello));
                titleView.setText(context.getString(R.string.welcome_00_title));
                messageView.setText(context.getString(R.string.welcome_00_message));
                break;
            case 1:
                welcomeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.welcome_01_color_harmonies));
                titleView.setText(context.getString(R.string.welcome_01_title));
                messageView.setText(context.getString(R.string.welcome_01_message));
                break;
            case 2:
                welcomeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.welcome_02_folders));
                titleView.setText(context.getString(R.string.welcome_02_title));
                messageView.setText(context.getString(R.string.welcome_02_message));
                break;
            case 3:
                welcomeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.welcome_03_nix_device));
                titleView.setText(context.getString(R.string.welcome_03_title));
                messageView.setText(context.getString(R.string.welcome_03_message));
                buttonLayout.setVisibility(View.VISIBLE);
                // The listener is read at click time, so it may be set after the page is built,
                // and clicks are ignored while it is null.
                positiveButton.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onPositiveClick(page);
                    }
                });
                negativeButton.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onNegativeClick(page);
                    }
                });
                break;
        }
    }

    public void setListener(WelcomeListener listener) {
        this.listener = listener;
    }

    /* Lifecycle callbacks */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the drawable and string lookups in showPage.
        this.context = context;
        try {
            getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extent FragmentActivity");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Runs before onCreateView, so page is already set when showPage picks the content.
            page = arguments.getInt("argsInstance");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across calls, so the page is built only once per fragment instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_welcome_screen, container, false);
            showPage();
        }
        return view;
    }
}
