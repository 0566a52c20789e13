/*
 * Wraps the audio_player_layout layout, whose ConstraintLayout root is exposed both as rootView
 * and as audioPlayerRootView, the same object, alongside eight child views. inflate builds the
 * tree and passes the root to bind. bind casts the root, then finds the children by id in order
 * and throws a NullPointerException naming the first absent one.
 */
package uk.co.norbenex.me_at.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.mikepenz.iconics.view.IconicsImageView;

import uk.co.norbenex.me_at.R;

public final class AudioPlayerLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Refers to the root view itself, not a child. bind fills it by casting rootView, so it is the
   * same object getRoot returns.
   */
  @NonNull
  public final ConstraintLayout audioPlayerRootView;

  @NonNull
  public final CircularSeekBar circularProgressBar;

  @NonNull
  public final IconicsImageView imageViewDismiss;

  @NonNull
  public final ImageView imageViewPlayPause;

  @NonNull
  public final ImageView imageViewSkipBackward;

  @NonNull
  public final ImageView imageViewSkipForward;

  @NonNull
  public final TextView textViewRemainingTime;

  @NonNull
  public final TextView textViewSkipIntro;

  @NonNull
  public final TextView textViewTitle;

  private AudioPlayerLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout audioPlayerRootView,
      @NonNull CircularSeekBar circularProgressBar, @NonNull IconicsImageView imageViewDismiss,
      @NonNull ImageView imageViewPlayPause, @NonNull ImageView imageViewSkipBackward,
      @NonNull ImageView imageViewSkipForward, @NonNull TextView textViewRemainingTime,
      @NonNull TextView textViewSkipIntro, @NonNull TextView textViewTitle) {
    this.rootView = rootView;
    this.audioPlayerRootView = audioPlayerRootView;
    this.circularProgressBar = circularProgressBar;
    this.imageViewDismiss = imageViewDismiss;
    this.imageViewPlayPause = imageViewPlayPause;
    this.imageViewSkipBackward = imageViewSkipBackward;
    this.imageViewSkipForward = imageViewSkipForward;
    this.textViewRemainingTime = textViewRemainingTime;
    this.textViewSkipIntro = textViewSkipIntro;
    this.textViewTitle = textViewTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AudioPlayerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AudioPlayerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout's top view even when a parent is given. The
    // parent still lets the inflater build layout parameters for it.
    View root = inflater.inflate(R.layout.audio_player_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AudioPlayerLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root cast runs before any lookup, so a root that is not a ConstraintLayout fails with
      // ClassCastException before any missing id is checked.
      ConstraintLayout audioPlayerRootView = (ConstraintLayout) rootView;

      // From here each lookup stores its id before searching, so a break leaves id on the view
      // that was not found. If only textViewTitle were absent, the seven earlier lookups would
      // pass and the message would name textViewTitle.
      id = R.id.circularProgressBar;
      CircularSeekBar circularProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (circularProgressBar == null) {
        break missingId;
      }

      id = R.id.imageViewDismiss;
      IconicsImageView imageViewDismiss = ViewBindings.findChildViewById(rootView, id);
      if (imageViewDismiss == null) {
        break missingId;
      }

      id = R.id.imageViewPlayPause;
      ImageView imageViewPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (imageViewPlayPause == null) {
        break missingId;
      }

      id = R.id.imageViewSkipBackward;
      ImageView imageViewSkipBackward = ViewBindings.findChildViewById(rootView, id);
      if (imageViewSkipBackward == null) {
        break missingId;
      }

      id = R.id.imageViewSkipForward;
      ImageView imageViewSkipForward = ViewBindings.findChildViewById(rootView, id);
      if (imageViewSkipForward == null) {
        break missingId;
      }

      id = R.id.textViewRemainingTime;
      TextView textViewRemainingTime = ViewBindings.findChildViewById(rootView, id);
      if (textViewRemainingTime == null) {
        break missingId;
      }

      id = R.id.textViewSkipIntro;
      TextView textViewSkipIntro = ViewBindings.findChildViewById(rootView, id);
      if (textViewSkipIntro == null) {
        break missingId;
      }

      id = R.id.textViewTitle;
      TextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      // rootView is cast a second time for the first argument, so both arguments end up as the
      // same ConstraintLayout.
      return new AudioPlayerLayoutBinding((ConstraintLayout) rootView, audioPlayerRootView,
          circularProgressBar, imageViewDismiss, imageViewPlayPause, imageViewSkipBackward,
          imageViewSkipForward, textViewRemainingTime, textViewSkipIntro, textViewTitle);
    }
    // Only reached through a break. getResourceName turns the numeric id into its full
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
