/*
 * Wraps the audio_player_old_layout layout, with a RelativeLayout root that is exposed again as
 * audioPlayerContainer, plus typed references to seven children. Callers reach an instance through
 * inflate, which hands the inflated root to bind, or through bind on an existing view. bind looks
 * the children up in a fixed order and constructs the binding only when none is missing.
 */
package uk.co.norbenex.me_at.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.devadvance.circularseekbar.CircularSeekBar;

import uk.co.norbenex.me_at.R;

public final class AudioPlayerOldLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as rootView, set by casting the root in bind rather than by an id lookup.
   */
  @NonNull
  public final RelativeLayout audioPlayerContainer;

  @NonNull
  public final TextView audioProgressTextView;

  @NonNull
  public final LinearLayout durationPickersLayout;

  @NonNull
  public final NumberPicker hoursPicker;

  @NonNull
  public final NumberPicker minutesPicker;

  @NonNull
  public final CheckBox playPauseCheckBox;

  /**
   * Typed as the library CircularSeekBar, so the view with id progressBar in this layout must be
   * that class or a subclass. ActivityMainBinding binds a plain ProgressBar under the same id name
   * in another layout.
   */
  @NonNull
  public final CircularSeekBar progressBar;

  @NonNull
  public final ImageView soloStartButton;

  private AudioPlayerOldLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout audioPlayerContainer, @NonNull TextView audioProgressTextView,
      @NonNull LinearLayout durationPickersLayout, @NonNull NumberPicker hoursPicker,
      @NonNull NumberPicker minutesPicker, @NonNull CheckBox playPauseCheckBox,
      @NonNull CircularSeekBar progressBar, @NonNull ImageView soloStartButton) {
    this.rootView = rootView;
    this.audioPlayerContainer = audioPlayerContainer;
    this.audioProgressTextView = audioProgressTextView;
    this.durationPickersLayout = durationPickersLayout;
    this.hoursPicker = hoursPicker;
    this.minutesPicker = minutesPicker;
    this.playPauseCheckBox = playPauseCheckBox;
    this.progressBar = progressBar;
    this.soloStartButton = soloStartButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AudioPlayerOldLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AudioPlayerOldLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater returns the layout's own top view because attach is false. addView then
    // attaches it when requested, and passing true with a null parent fails there.
    View root = inflater.inflate(R.layout.audio_player_old_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AudioPlayerOldLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Casting first means a top view of another type throws ClassCastException before any child
      // id is checked.
      RelativeLayout audioPlayerContainer = (RelativeLayout) rootView;

      id = R.id.audioProgressTextView;
      TextView audioProgressTextView = ViewBindings.findChildViewById(rootView, id);
      if (audioProgressTextView == null) {
        break missingId;
      }

      id = R.id.durationPickersLayout;
      LinearLayout durationPickersLayout = ViewBindings.findChildViewById(rootView, id);
      if (durationPickersLayout == null) {
        break missingId;
      }

      // hoursPicker and minutesPicker are looked up one after the other, so if both are missing
      // only hoursPicker appears in the message.
      id = R.id.hoursPicker;
      NumberPicker hoursPicker = ViewBindings.findChildViewById(rootView, id);
      if (hoursPicker == null) {
        break missingId;
      }

      id = R.id.minutesPicker;
      NumberPicker minutesPicker = ViewBindings.findChildViewById(rootView, id);
      if (minutesPicker == null) {
        break missingId;
      }

      id = R.id.playPauseCheckBox;
      CheckBox playPauseCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (playPauseCheckBox == null) {
        break missingId;
      }

      id = R.id.progressBar;
      CircularSeekBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.soloStartButton;
      ImageView soloStartButton = ViewBindings.findChildViewById(rootView, id);
      if (soloStartButton == null) {
        break missingId;
      }

      return new AudioPlayerOldLayoutBinding((RelativeLayout) rootView, audioPlayerContainer,
          audioProgressTextView, durationPickersLayout, hoursPicker, minutesPicker,
          playPauseCheckBox, progressBar, soloStartButton);
    }
    // id still holds whichever lookup failed. getResourceName expands it into the
    // package:type/entry name used in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
