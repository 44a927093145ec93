/*
 * Shows a raw-resource clip muted and looping under an ImageView that sits on top of a VideoView.
 * The image shows the first-frame picture until the player is prepared, is then hidden, and shows
 * the fallback if playback fails. attach must run before the other methods, since it creates both
 * views. setVideo must run before play, since it stores the ids that play and the error listener
 * read later.
 */
package com.dalsatra.nixpaint.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

/**
 * Plays a muted, looping clip without taking audio focus. The clip's first frame shows until it
 * plays, and its fallback image replaces it when it cannot play.
 */
public class PassiveVideoView extends FrameLayout {
    private VideoView video;
    private ImageView image;
    private int rawId;
    private int fallbackId;

    public PassiveVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Creates the player and the image in the activity. */
    public void attach(Activity activity) {
        removeAllViews();
        video = new VideoView(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later this stops the VideoView from requesting audio focus, so other
            // audio keeps playing.
            video.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        }
        image = new ImageView(activity);
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Because it is added second, the image draws above the video and covers it whenever it is
        // visible.
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        video.setOnPreparedListener(player -> {
            player.setLooping(true);
            player.setVolume(0f, 0f);
            image.setVisibility(View.GONE);
        });
        video.setOnErrorListener((player, what, extra) -> {
            image.setImageResource(fallbackId);
            image.setVisibility(View.VISIBLE);
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            return true;
        });
    }

    public void setVideo(int rawId, int fallbackId, int firstFrameId) {
        this.rawId = rawId;
        this.fallbackId = fallbackId;
        image.setImageResource(firstFrameId);
        image.setVisibility(View.VISIBLE);
    }

    public void play() {
        video.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + rawId));
        video.start();
    }

    public void release() {
        video.stopPlayback();
    }
}
