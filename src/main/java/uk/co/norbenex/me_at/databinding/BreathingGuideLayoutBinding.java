/*
 * Holds typed references to the views of R.layout.breathing_guide_layout so callers need no
 * repeated id lookups. Both inflate overloads inflate the layout and hand its root to bind, which
 * is also the entry point for a tree inflated elsewhere. bind finds eleven descendants by id and
 * takes layoutRoot as the RelativeLayout root itself. Only then does it call the private
 * constructor, so every instance has all fields set. A tree lacking any of the ids never yields a
 * binding: bind throws a NullPointerException naming the first absent id in lookup order.
 */
package uk.co.norbenex.me_at.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.norbenex.me_at.R;

public final class BreathingGuideLayoutBinding implements ViewBinding {
  /**
   * Same object as layoutRoot, because bind builds both from one cast of the root; getRoot returns
   * this one.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SwitchCompat audioSwitch;

  @NonNull
  public final ImageView breathGuideMuteImage;

  @NonNull
  public final TextView breathGuideTimeRemaining;

  @NonNull
  public final ImageView breathingGuideCloseButton;

  @NonNull
  public final RelativeLayout breathingGuideControlLayout;

  @NonNull
  public final ImageView breathingPlayPause;

  @NonNull
  public final FrameLayout dummy;

  @NonNull
  public final TextView fadingText;

  @NonNull
  public final LinearLayout guideLL;

  @NonNull
  public final RelativeLayout guideRL;

  /**
   * Not a descendant lookup: bind fills it by casting the root view, so it and getRoot() return
   * one object.
   */
  @NonNull
  public final RelativeLayout layoutRoot;

  @NonNull
  public final TextView modeTextView;

  /**
   * Private, and called only from bind after every lookup has returned a view, so the non-null
   * annotations hold for each argument.
   */
  private BreathingGuideLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull SwitchCompat audioSwitch, @NonNull ImageView breathGuideMuteImage,
      @NonNull TextView breathGuideTimeRemaining, @NonNull ImageView breathingGuideCloseButton,
      @NonNull RelativeLayout breathingGuideControlLayout, @NonNull ImageView breathingPlayPause,
      @NonNull FrameLayout dummy, @NonNull TextView fadingText, @NonNull LinearLayout guideLL,
      @NonNull RelativeLayout guideRL, @NonNull RelativeLayout layoutRoot,
      @NonNull TextView modeTextView) {
    this.rootView = rootView;
    this.audioSwitch = audioSwitch;
    this.breathGuideMuteImage = breathGuideMuteImage;
    this.breathGuideTimeRemaining = breathGuideTimeRemaining;
    this.breathingGuideCloseButton = breathingGuideCloseButton;
    this.breathingGuideControlLayout = breathingGuideControlLayout;
    this.breathingPlayPause = breathingPlayPause;
    this.dummy = dummy;
    this.fadingText = fadingText;
    this.guideLL = guideLL;
    this.guideRL = guideRL;
    this.layoutRoot = layoutRoot;
    this.modeTextView = modeTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Leaves the root unattached and with no parent to take layout params from; the caller has to
   * add it to a container.
   */
  @NonNull
  public static BreathingGuideLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent goes to the inflater with attachToRoot false, so the root's layout params are built
   * for that parent while adding it is left to the explicit addView. If attachToParent is true,
   * parent must not be null, or addView throws a NullPointerException before bind runs.
   */
  @NonNull
  public static BreathingGuideLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.breathing_guide_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BreathingGuideLayoutBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block on a missing view; id then names the missing one.
    int id;
    missingId: {
      id = R.id.audioSwitch;
      // findChildViewById returns null when no descendant carries the id. The result is cast to
      // the declared type on assignment, so a view of another class with this id throws
      // ClassCastException here instead of breaking out.
      SwitchCompat audioSwitch = ViewBindings.findChildViewById(rootView, id);
      if (audioSwitch == null) {
        break missingId;
      }

      id = R.id.breath_guide_mute_image;
      ImageView breathGuideMuteImage = ViewBindings.findChildViewById(rootView, id);
      if (breathGuideMuteImage == null) {
        break missingId;
      }

      id = R.id.breath_guide_time_remaining;
      TextView breathGuideTimeRemaining = ViewBindings.findChildViewById(rootView, id);
      if (breathGuideTimeRemaining == null) {
        break missingId;
      }

      id = R.id.breathing_guide_close_button;
      ImageView breathingGuideCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (breathingGuideCloseButton == null) {
        break missingId;
      }

      id = R.id.breathingGuideControlLayout;
      RelativeLayout breathingGuideControlLayout = ViewBindings.findChildViewById(rootView, id);
      if (breathingGuideControlLayout == null) {
        break missingId;
      }

      id = R.id.breathing_play_pause;
      ImageView breathingPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (breathingPlayPause == null) {
        break missingId;
      }

      id = R.id.dummy;
      FrameLayout dummy = ViewBindings.findChildViewById(rootView, id);
      if (dummy == null) {
        break missingId;
      }

      id = R.id.fadingText;
      TextView fadingText = ViewBindings.findChildViewById(rootView, id);
      if (fadingText == null) {
        break missingId;
      }

      id = R.id.guideLL;
      LinearLayout guideLL = ViewBindings.findChildViewById(rootView, id);
      if (guideLL == null) {
        break missingId;
      }

      id = R.id.guideRL;
      RelativeLayout guideRL = ViewBindings.findChildViewById(rootView, id);
      if (guideRL == null) {
        break missingId;
      }

      // layoutRoot is the root view itself, taken by cast rather than lookup. A root that is not a
      // RelativeLayout throws ClassCastException here, after ten lookups and before modeTextView
      // is checked.
      RelativeLayout layoutRoot = (RelativeLayout) rootView;

      id = R.id.modeTextView;
      TextView modeTextView = ViewBindings.findChildViewById(rootView, id);
      if (modeTextView == null) {
        break missingId;
      }

      return new BreathingGuideLayoutBinding((RelativeLayout) rootView, audioSwitch,
          breathGuideMuteImage, breathGuideTimeRemaining, breathingGuideCloseButton,
          breathingGuideControlLayout, breathingPlayPause, dummy, fadingText, guideLL, guideRL,
          layoutRoot, modeTextView);
    }
    // Reached only by a break. Suppose audioSwitch and breath_guide_mute_image are found but
    // breath_guide_time_remaining is not: id still holds R.id.breath_guide_time_remaining, and
    // getResourceName turns it into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
