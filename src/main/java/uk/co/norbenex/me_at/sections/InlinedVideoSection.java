/*
 * Builds a video section whose single ExoPlayer is shown either in an inline PlayerView inside the
 * section or in a second PlayerView that covers the screen root, moving the player between the two
 * with PlayerView.switchTargetView. createRootSectionView reads the url, scale and autoplay
 * properties, builds both holders with their full-screen and mute icons, creates and prepares the
 * player, then posts a task that attaches the full-screen holder once mScreen is set. Icon taps
 * and the end of playback drive the switches between modes, and both mute icons are kept in step
 * with the player volume. cleanUp releases the player, detaches the full-screen holder and
 * unregisters the player from App.instance.
 */
package uk.co.norbenex.me_at.sections;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.Objects;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.app.App;
import uk.co.norbenex.me_at.ext.ViewExtKt;
import uk.co.norbenex.me_at.javascript.JSCoreBridge;
import uk.co.norbenex.me_at.managers.LogManager;
import uk.co.norbenex.me_at.utils.Dp;
import uk.co.norbenex.me_at.utils.ScreenUtils;

public class InlinedVideoSection extends Section {
    private final String TAG = InlinedVideoSection.class.getSimpleName();

    private String mUrl;
    /**
     * The inline holder is the view returned as the section root; the full-screen holder is later
     * added to the screen's root layout and toggled between GONE and VISIBLE.
     */
    private FrameLayout mPlayerViewHolderInInlinedMode;
    private FrameLayout mPlayerViewHolderInFullScreenMode;
    /**
     * Only one of these views renders the player at a time; the inline one gets it first in
     * initializePlayers.
     */
    private PlayerView mPlayerViewInInlinedMode, mPlayerViewInFullScreenMode;
    private ImageView mImageViewEnterFullScreenInInlinedMode, mImageViewExitFullScreenInFullScreenMode, mImageViewMuteUnMuteInInlinedMode, mImageViewMuteUnMuteInFullScreenMode;
    /**
     * Single player shared by both views, created in initializePlayers and released in
     * releasePlayer.
     */
    private ExoPlayer mPlayer;
    /**
     * Scale selects the inline resize mode and autoplay selects play-on-ready and initial volume;
     * both are read from the JS object with defaults "fit" and "none".
     */
    private String mScale;
    private String mAutoplay;
    /**
     * Kept so releasePlayer can remove the same listener instance it added.
     */
    private Player.Listener mPlayerListener;

    public InlinedVideoSection(Context context, JSObject jsObject, Float contentSectionWidthInPixels) {
        super(context, jsObject, contentSectionWidthInPixels);
    }

    @Override
    View createRootSectionView(Context context, JSObject jsObject, Float contentSectionWidthInPixels) {
        // Must run first, since initializePlayers uses mUrl, mScale and mAutoplay.
        readProperties(jsObject);
        mPlayerViewHolderInInlinedMode = new FrameLayout(context);
        mPlayerViewHolderInInlinedMode.setBackgroundColor(Color.BLACK);
        mPlayerViewHolderInFullScreenMode = new FrameLayout(context);
        mPlayerViewHolderInFullScreenMode.setBackgroundColor(Color.BLACK);
        // Hidden until enterFullScreenMode; it is added over the whole screen.
        mPlayerViewHolderInFullScreenMode.setVisibility(View.GONE);
        mPlayerViewInInlinedMode = new PlayerView(context);
        mPlayerViewInFullScreenMode = new PlayerView(context);

        // Set size
        Size screenSize = ScreenUtils.getScreenSize(context);
        // A missing JS width falls back to the screen width.
        Float widthInPixels = getJSWidth(jsObject);
        if (widthInPixels == null) {
            widthInPixels = Float.valueOf(screenSize.getWidth());
        }
        Float heightInPixels = getJSHeight(jsObject);
        // A missing JS height also falls back to the screen width, so with neither set a
        // 1080-pixel-wide screen gives a 1080 by 1080 inline view.
        if (heightInPixels == null) {
            heightInPixels = Float.valueOf(screenSize.getWidth());
        }
        ViewGroup.MarginLayoutParams slideShowViewLayoutParams = new ViewGroup.MarginLayoutParams(widthInPixels.intValue(), heightInPixels.intValue());
        mPlayerViewInInlinedMode.setLayoutParams(slideShowViewLayoutParams);
        // The full-screen view is sized to the whole screen regardless of the JS size.
        mPlayerViewInFullScreenMode.setLayoutParams(new ViewGroup.MarginLayoutParams(screenSize.getWidth(), screenSize.getHeight()));
        // Wrap content lets the inline holder take the player view's size, so the overlaid icons
        // sit inside the video area.
        mPlayerViewHolderInInlinedMode.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mPlayerViewHolderInInlinedMode.addView(mPlayerViewInInlinedMode);
        mPlayerViewHolderInFullScreenMode.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mPlayerViewHolderInFullScreenMode.addView(mPlayerViewInFullScreenMode);

        mImageViewEnterFullScreenInInlinedMode = new ImageView(context);
        // Each icon is a 38dp square placed 16dp from its corner with 4dp padding; bringToFront
        // keeps it above the player view added before it.
        int imageViewEnterFullScreenInInlinedModeSize = Dp.toPx(38f).intValue();
        FrameLayout.LayoutParams imageViewEnterFullScreenInInlinedModeLayoutParams = new FrameLayout.LayoutParams(imageViewEnterFullScreenInInlinedModeSize, imageViewEnterFullScreenInInlinedModeSize);
        imageViewEnterFullScreenInInlinedModeLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        int imageViewEnterFullScreenInInlinedModeLMargin = Dp.toPxAsInt(16f);
        imageViewEnterFullScreenInInlinedModeLayoutParams.topMargin = imageViewEnterFullScreenInInlinedModeLMargin;
        imageViewEnterFullScreenInInlinedModeLayoutParams.leftMargin = imageViewEnterFullScreenInInlinedModeLMargin;
        mImageViewEnterFullScreenInInlinedMode.setLayoutParams(imageViewEnterFullScreenInInlinedModeLayoutParams);
        mPlayerViewHolderInInlinedMode.addView(mImageViewEnterFullScreenInInlinedMode);
        mImageViewEnterFullScreenInInlinedMode.bringToFront();
        int iconSize = Dp.toPxAsInt(4f);
        mImageViewEnterFullScreenInInlinedMode.setPadding(iconSize, iconSize, iconSize, iconSize);
        mImageViewEnterFullScreenInInlinedMode.setBackgroundResource(R.drawable.video_full_screen_icon_bg);
        mImageViewEnterFullScreenInInlinedMode.setImageResource(R.drawable.ic_baseline_fullscreen_24);
        mImageViewEnterFullScreenInInlinedMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterFullScreenMode();
            }
        });

        mImageViewExitFullScreenInFullScreenMode = new ImageView(context);
        int imageViewEnterFullScreenInFullScreenModeSize = Dp.toPx(38f).intValue();
        FrameLayout.LayoutParams imageViewEnterFullScreenInFullScreenModeLayoutParams = new FrameLayout.LayoutParams(imageViewEnterFullScreenInFullScreenModeSize, imageViewEnterFullScreenInFullScreenModeSize);
        imageViewEnterFullScreenInFullScreenModeLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        int imageViewEnterFullScreenInFullScreenModeLMargin = Dp.toPxAsInt(16f);
        // In full screen the holder reaches the top of the screen, so a known top inset is added
        // to the 16dp margin; an inset of 24dp gives a 40dp top margin, converted to pixels.
        if(App.instance.getCalculateTopInsetInDp() != null) {
            imageViewEnterFullScreenInFullScreenModeLayoutParams.topMargin = (int)(imageViewEnterFullScreenInFullScreenModeLMargin + Dp.toPx(App.instance.getCalculateTopInsetInDp()));
        } else {
            imageViewEnterFullScreenInFullScreenModeLayoutParams.topMargin = imageViewEnterFullScreenInFullScreenModeLMargin;
        }
        imageViewEnterFullScreenInFullScreenModeLayoutParams.leftMargin = imageViewEnterFullScreenInFullScreenModeLMargin;
        mImageViewExitFullScreenInFullScreenMode.setLayoutParams(imageViewEnterFullScreenInFullScreenModeLayoutParams);
        mPlayerViewHolderInFullScreenMode.addView(mImageViewExitFullScreenInFullScreenMode);
        mImageViewExitFullScreenInFullScreenMode.bringToFront();
        mImageViewExitFullScreenInFullScreenMode.setPadding(iconSize, iconSize, iconSize, iconSize);
        mImageViewExitFullScreenInFullScreenMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitFullScreenMode();
            }
        });

        mImageViewExitFullScreenInFullScreenMode.setBackgroundResource(R.drawable.video_full_screen_icon_bg);
        mImageViewExitFullScreenInFullScreenMode.setImageResource(R.drawable.ic_baseline_fullscreen_exit_24);

        mImageViewMuteUnMuteInInlinedMode = new ImageView(context);
        int imageViewMuteUnMuteInInlinedModeSize = Dp.toPx(38f).intValue();
        FrameLayout.LayoutParams imageViewMuteUnMuteInInlinedModeLayoutParams = new FrameLayout.LayoutParams(imageViewMuteUnMuteInInlinedModeSize, imageViewMuteUnMuteInInlinedModeSize);
        imageViewMuteUnMuteInInlinedModeLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        int imageViewMuteUnMuteInInlinedModeMargin = Dp.toPxAsInt(16f);
        imageViewMuteUnMuteInInlinedModeLayoutParams.topMargin = imageViewMuteUnMuteInInlinedModeMargin;
        imageViewMuteUnMuteInInlinedModeLayoutParams.rightMargin = imageViewMuteUnMuteInInlinedModeMargin;
        mImageViewMuteUnMuteInInlinedMode.setLayoutParams(imageViewMuteUnMuteInInlinedModeLayoutParams);
        mPlayerViewHolderInInlinedMode.addView(mImageViewMuteUnMuteInInlinedMode);
        mImageViewMuteUnMuteInInlinedMode.bringToFront();
        mImageViewMuteUnMuteInInlinedMode.setPadding(iconSize, iconSize, iconSize, iconSize);
        // Both mute icons share this handler: toggle the volume, then refresh both icons so the
        // icon in the hidden mode also matches.
        mImageViewMuteUnMuteInInlinedMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                muteOrUnMute();
                updateMuteUnMuteIcons();
            }
        });

        mImageViewMuteUnMuteInFullScreenMode = new ImageView(context);
        int imageViewMuteUnMuteInFullScreenModeSize = Dp.toPx(38f).intValue();
        FrameLayout.LayoutParams imageViewMuteUnMuteInFullScreenModeLayoutParams = new FrameLayout.LayoutParams(imageViewMuteUnMuteInFullScreenModeSize, imageViewMuteUnMuteInFullScreenModeSize);
        imageViewMuteUnMuteInFullScreenModeLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        int imageViewMuteUnMuteInFullScreenModeMargin = Dp.toPxAsInt(16f);
        if(App.instance.getCalculateTopInsetInDp() != null) {
            imageViewMuteUnMuteInFullScreenModeLayoutParams.topMargin = (int)(imageViewMuteUnMuteInFullScreenModeMargin + Dp.toPx(App.instance.getCalculateTopInsetInDp()));
        } else {
            imageViewMuteUnMuteInFullScreenModeLayoutParams.topMargin = imageViewMuteUnMuteInFullScreenModeMargin;
        }
        imageViewMuteUnMuteInFullScreenModeLayoutParams.rightMargin = imageViewMuteUnMuteInFullScreenModeMargin;
        mImageViewMuteUnMuteInFullScreenMode.setLayoutParams(imageViewMuteUnMuteInFullScreenModeLayoutParams);
        mPlayerViewHolderInFullScreenMode.addView(mImageViewMuteUnMuteInFullScreenMode);
        mImageViewMuteUnMuteInFullScreenMode.bringToFront();
        mImageViewMuteUnMuteInFullScreenMode.setPadding(iconSize, iconSize, iconSize, iconSize);
        mImageViewMuteUnMuteInFullScreenMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                muteOrUnMute();
                updateMuteUnMuteIcons();
            }
        });

        // Icons follow the player controller: whatever visibility the controller reports is
        // applied to all four icons in both modes, so they appear and hide together with the
        // playback controls.
        mPlayerViewInInlinedMode.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int i) {
                mImageViewEnterFullScreenInInlinedMode.setVisibility(i);
                mImageViewExitFullScreenInFullScreenMode.setVisibility(i);
                mImageViewMuteUnMuteInInlinedMode.setVisibility(i);
                mImageViewMuteUnMuteInFullScreenMode.setVisibility(i);
            }
        });

        mPlayerViewInFullScreenMode.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int i) {
                mImageViewEnterFullScreenInInlinedMode.setVisibility(i);
                mImageViewExitFullScreenInFullScreenMode.setVisibility(i);
                mImageViewMuteUnMuteInInlinedMode.setVisibility(i);
                mImageViewMuteUnMuteInFullScreenMode.setVisibility(i);
            }
        });
        // Keeps the display on while this window is shown; only applied when the context is an
        // Activity.
        if(context instanceof Activity) {
            ((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Needs both PlayerViews to exist, since the inline view receives the player here.
        initializePlayers(context);

        // Wait until the section is attached to a screen, then add the full screen holder to its root
        Runnable doAfterLayouted = new Runnable() {
            @Override
            public void run() {
                // mScreen is not set until the section is attached, so the task re-posts itself
                // every 200 ms until it is.
                if (mScreen == null) {
                    mPlayerViewHolderInInlinedMode.postDelayed(this, 200);
                    return;
                }
                // Adding to the screen root rather than the section lets the full-screen holder
                // cover the whole screen when made visible.
                mScreen.mRelativeLayoutRoot.addView(mPlayerViewHolderInFullScreenMode);
                mPlayerViewHolderInFullScreenMode.bringToFront();
            }
        };
        mPlayerViewHolderInInlinedMode.post(doAfterLayouted);
        // Registers the player with the app; cleanUp removes this entry.
        App.instance.addVideoPlayerOfSection(this, mPlayer);
        return mPlayerViewHolderInInlinedMode;
    }

    /**
     * Sets both mute icons from the current player volume: below 0.05 shows the muted icon,
     * otherwise the volume-up icon.
     */
    private void updateMuteUnMuteIcons() {
        mImageViewMuteUnMuteInInlinedMode.setBackgroundResource(R.drawable.video_full_screen_icon_bg);
        mImageViewMuteUnMuteInFullScreenMode.setBackgroundResource(R.drawable.video_full_screen_icon_bg);
        if (mPlayer.getVolume() < 0.05) {
            mImageViewMuteUnMuteInInlinedMode.setImageResource(R.drawable.ic_baseline_volume_off_24);
            mImageViewMuteUnMuteInFullScreenMode.setImageResource(R.drawable.ic_baseline_volume_off_24);
        } else {
            mImageViewMuteUnMuteInInlinedMode.setImageResource(R.drawable.ic_baseline_volume_up_24);
            mImageViewMuteUnMuteInFullScreenMode.setImageResource(R.drawable.ic_baseline_volume_up_24);
        }
    }

    private void muteOrUnMute() {
        // Volume is toggled between exactly 0 and 1; a volume of 0.3, for example, counts as muted
        // and is raised to 1.
        if (mPlayer.getVolume()> 0.5) {
            mPlayer.setVolume(0);
        } else {
            mPlayer.setVolume(1);
        }
    }

    private void exitFullScreenMode() {
        // Moves rendering of mPlayer from the full-screen view back to the inline view without
        // recreating the player.
        PlayerView.switchTargetView(mPlayer, mPlayerViewInFullScreenMode, mPlayerViewInInlinedMode);
        mPlayerViewHolderInFullScreenMode.setVisibility(View.GONE);
        // Shows the inline controls right away, which through the visibility listener also reveals
        // the icons.
        mPlayerViewInInlinedMode.showController();
        // Relies on mScreen being set, as it is once the posted task has run.
        mScreen.showActionBar();
    }

    private void enterFullScreenMode() {
        LogManager.log("InlinedVideoSection, mImageViewEnterFullScreenInInlinedMode is clicked!");
        // The full-screen view only receives the player here; its holder was already placed over
        // the screen root by the posted task.
        PlayerView.switchTargetView(mPlayer, mPlayerViewInInlinedMode, mPlayerViewInFullScreenMode);
        mPlayerViewHolderInFullScreenMode.setVisibility(View.VISIBLE);
        mScreen.hideActionBar();
    }

    /**
     * url may be null when absent; scale and autoplay fall back to "fit" and "none".
     */
    private void readProperties(JSObject jsObject) {
        mUrl = mJSCoreBridge.getStringOrNull(jsObject, "url");
        mScale = mJSCoreBridge.getString(jsObject, "scale", "fit");
        mAutoplay = mJSCoreBridge.getString(jsObject, "autoplay", "none");
    }

    /**
     * Called when playback reaches the ended state; leaves full screen if it is showing, otherwise
     * does nothing.
     */
    private void onMediaItemEnded() {
        if (mPlayerViewHolderInFullScreenMode.getVisibility() == View.VISIBLE) {
            exitFullScreenMode();
        }
    }

    private void initializePlayers(Context context) {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        // Caps the video track chosen by the selector at standard definition.
        trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSizeSd());
        mPlayer = new ExoPlayer.Builder(context)
                .setTrackSelector(trackSelector)
                .build();
        mPlayerViewInInlinedMode.setPlayer(mPlayer);
        MediaItem mediaItem = MediaItem.fromUri(mUrl);
        mPlayer.setMediaItem(mediaItem);
        // Only the ended state is acted on; every other state change just reaches the default
        // listener method.
        mPlayerListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                Player.Listener.super.onPlaybackStateChanged(state);
                if (state == Player.STATE_ENDED) {
                    onMediaItemEnded();
                }
            }
        };
        mPlayer.addListener(mPlayerListener);
        mPlayer.prepare();
        // The controller shows itself automatically, for example when playback ends or is paused.
        mPlayerViewInInlinedMode.setControllerAutoShow(true);
        // Resize mode applies to the inline view only: "fit" keeps the aspect ratio inside the
        // box, "fill" zooms and crops, "stretch" distorts to fill, and any other value fixes the
        // width and lets the height follow the aspect ratio.
        switch (mScale) {
            case "fit":
                mPlayerViewInInlinedMode.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                break;
            case "fill":
                mPlayerViewInInlinedMode.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                break;
            case "stretch":
                mPlayerViewInInlinedMode.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                break;
            default:
                mPlayerViewInInlinedMode.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                break;
        }
        // "none" leaves the player paused after prepare; "muted" plays at volume 0; any other
        // value plays at volume 1.
        mPlayer.setPlayWhenReady(!Objects.equals(mAutoplay, "none"));
        if (mAutoplay.equals("muted")) {
            mPlayer.setVolume(0);
        } else {
            mPlayer.setVolume(1);
        }
        // Brings the icons in line with the volume just set.
        updateMuteUnMuteIcons();
        updateMuteUnMuteIcons();
    }

    @Override
    public void configure() {
        // A JSException from the base configure is printed and swallowed, so section setup carries
        // on.
        try {
            super.configure();
        } catch (JSException e) {
            e.printStackTrace();
        }
    }

    /**
     * After release the player cannot be used again, and the full-screen holder is removed from
     * the screen root it was added to.
     */
    private void releasePlayer() {
        LogManager.log("releasePlayer of InlinedVideoPlayer is called!");
        mPlayer.removeListener(mPlayerListener);
        mPlayer.release();
        ViewExtKt.removeFromParent(mPlayerViewHolderInFullScreenMode);
    }

    @Override
    public void cleanUp() {
        // Base cleanup runs before the player is released and unregistered.
        super.cleanUp();
        releasePlayer();
        App.instance.removeVideoPlayerOfSection(this);
    }

    @Override
    protected SectionProxy getProxy(JSContext jsContext) throws JSException {
        return new InlinedVideoSectionProxy(jsContext);
    }

    interface InlinedVideoSectionJsExport extends JsExport {
    }

    /**
     * The export interface declares no methods of its own, so proxyMethods is given an interface
     * with nothing beyond JsExport.
     */
    class InlinedVideoSectionProxy extends SectionProxy implements InlinedVideoSectionJsExport {
        public InlinedVideoSectionProxy(JSContext context) throws JSException {
            super(context);
            JSCoreBridge.getInstance().proxyMethods(this, InlinedVideoSectionJsExport.class);
        }
    }
}
