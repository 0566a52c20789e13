/*
 * Gives typed access to the views of the workout_screen_layout layout. Both inflate overloads load
 * that layout and pass its root to bind. bind looks up fourteen required child views by id, one
 * after another, and builds an instance only when every one is found. Otherwise it throws with the
 * resource name of the first id that was not found. All references are final and set once in the
 * private constructor, so a caller gets either a fully populated binding or an exception.
 */
package uk.co.norbenex.me_at.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.devadvance.circularseekbar.CircularSeekBar;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.custom.CircleSurface;

public final class WorkoutScreenLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout CircularSeekBarViewHolder;

  @NonNull
  public final TextView cookDownCountDownTextView;

  @NonNull
  public final RelativeLayout layoutInfoView;

  @NonNull
  public final FrameLayout layoutVideoHolder;

  @NonNull
  public final LinearLayout layoutVideoSurfaceHolder;

  @NonNull
  public final CheckBox muteUnmuteCheckbox;

  @NonNull
  public final TextView nextUpTextView;

  @NonNull
  public final CheckBox playPauseCheckBox;

  @NonNull
  public final ProgressBar totalProgress;

  @NonNull
  public final CircleSurface video;

  @NonNull
  public final CircularSeekBar videoProgressBar;

  @NonNull
  public final TextView videoRemainingTimeTextView;

  @NonNull
  public final TextView videoTitleTextView;

  @NonNull
  public final View viewAboveCircularProgressBar;

  private WorkoutScreenLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout CircularSeekBarViewHolder,
      @NonNull TextView cookDownCountDownTextView, @NonNull RelativeLayout layoutInfoView,
      @NonNull FrameLayout layoutVideoHolder, @NonNull LinearLayout layoutVideoSurfaceHolder,
      @NonNull CheckBox muteUnmuteCheckbox, @NonNull TextView nextUpTextView,
      @NonNull CheckBox playPauseCheckBox, @NonNull ProgressBar totalProgress,
      @NonNull CircleSurface video, @NonNull CircularSeekBar videoProgressBar,
      @NonNull TextView videoRemainingTimeTextView, @NonNull TextView videoTitleTextView,
      @NonNull View viewAboveCircularProgressBar) {
    this.rootView = rootView;
    this.CircularSeekBarViewHolder = CircularSeekBarViewHolder;
    this.cookDownCountDownTextView = cookDownCountDownTextView;
    this.layoutInfoView = layoutInfoView;
    this.layoutVideoHolder = layoutVideoHolder;
    this.layoutVideoSurfaceHolder = layoutVideoSurfaceHolder;
    this.muteUnmuteCheckbox = muteUnmuteCheckbox;
    this.nextUpTextView = nextUpTextView;
    this.playPauseCheckBox = playPauseCheckBox;
    this.totalProgress = totalProgress;
    this.video = video;
    this.videoProgressBar = videoProgressBar;
    this.videoRemainingTimeTextView = videoRemainingTimeTextView;
    this.videoTitleTextView = videoTitleTextView;
    this.viewAboveCircularProgressBar = viewAboveCircularProgressBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WorkoutScreenLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build LayoutParams from, so layout
    // attributes on the root element are not applied; use the three-argument form when the root's
    // size settings matter.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WorkoutScreenLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so LayoutParams come from it without adding
    // the view; attaching is done by hand below. If attachToParent is true, parent must be
    // non-null or addView throws.
    View root = inflater.inflate(R.layout.workout_screen_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WorkoutScreenLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the error below can name the view that is missing.
    int id;
    // Each failed lookup breaks out of this labelled block to the throw below; the return inside
    // the block is reached only when all fourteen views were found.
    missingId: {
      id = R.id.CircularSeekBarViewHolder;
      FrameLayout CircularSeekBarViewHolder = ViewBindings.findChildViewById(rootView, id);
      if (CircularSeekBarViewHolder == null) {
        break missingId;
      }

      id = R.id.cookDownCountDownTextView;
      TextView cookDownCountDownTextView = ViewBindings.findChildViewById(rootView, id);
      if (cookDownCountDownTextView == null) {
        break missingId;
      }

      id = R.id.layoutInfoView;
      RelativeLayout layoutInfoView = ViewBindings.findChildViewById(rootView, id);
      if (layoutInfoView == null) {
        break missingId;
      }

      id = R.id.layoutVideoHolder;
      FrameLayout layoutVideoHolder = ViewBindings.findChildViewById(rootView, id);
      if (layoutVideoHolder == null) {
        break missingId;
      }

      id = R.id.layoutVideoSurfaceHolder;
      LinearLayout layoutVideoSurfaceHolder = ViewBindings.findChildViewById(rootView, id);
      if (layoutVideoSurfaceHolder == null) {
        break missingId;
      }

      id = R.id.muteUnmuteCheckbox;
      CheckBox muteUnmuteCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (muteUnmuteCheckbox == null) {
        break missingId;
      }

      id = R.id.nextUpTextView;
      TextView nextUpTextView = ViewBindings.findChildViewById(rootView, id);
      if (nextUpTextView == null) {
        break missingId;
      }

      id = R.id.playPauseCheckBox;
      CheckBox playPauseCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (playPauseCheckBox == null) {
        break missingId;
      }

      id = R.id.totalProgress;
      ProgressBar totalProgress = ViewBindings.findChildViewById(rootView, id);
      if (totalProgress == null) {
        break missingId;
      }

      id = R.id.video;
      CircleSurface video = ViewBindings.findChildViewById(rootView, id);
      if (video == null) {
        break missingId;
      }

      id = R.id.videoProgressBar;
      CircularSeekBar videoProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (videoProgressBar == null) {
        break missingId;
      }

      id = R.id.videoRemainingTimeTextView;
      TextView videoRemainingTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (videoRemainingTimeTextView == null) {
        break missingId;
      }

      id = R.id.videoTitleTextView;
      TextView videoTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (videoTitleTextView == null) {
        break missingId;
      }

      id = R.id.viewAboveCircularProgressBar;
      View viewAboveCircularProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (viewAboveCircularProgressBar == null) {
        break missingId;
      }

      // The cast relies on the layout root being a RelativeLayout, matching the rootView field
      // type.
      return new WorkoutScreenLayoutBinding((RelativeLayout) rootView, CircularSeekBarViewHolder,
          cookDownCountDownTextView, layoutInfoView, layoutVideoHolder, layoutVideoSurfaceHolder,
          muteUnmuteCheckbox, nextUpTextView, playPauseCheckBox, totalProgress, video,
          videoProgressBar, videoRemainingTimeTextView, videoTitleTextView,
          viewAboveCircularProgressBar);
    }
    // id still holds the id of the lookup that failed, because it is overwritten just before each
    // search and not after; getResourceName turns that int into its package:type/name form for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
