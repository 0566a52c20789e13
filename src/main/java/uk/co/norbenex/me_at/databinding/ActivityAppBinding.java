/*
 * Wraps the activity_app layout: its RelativeLayout root plus typed references to six child views.
 * inflate builds the tree and hands its root to bind. bind looks the children up by id in a fixed
 * order and builds the binding only when all are present; otherwise it throws, naming the first
 * absent id.
 */
package uk.co.norbenex.me_at.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.norbenex.me_at.R;

public final class ActivityAppBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button buttonTestMe;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final LinearLayout mainUpdateLL;

  @NonNull
  public final FrameLayout mainView;

  @NonNull
  public final TextView percentageProgress;

  @NonNull
  public final ProgressBar updateProgress;

  private ActivityAppBinding(@NonNull RelativeLayout rootView, @NonNull Button buttonTestMe,
      @NonNull ImageView imageView3, @NonNull LinearLayout mainUpdateLL,
      @NonNull FrameLayout mainView, @NonNull TextView percentageProgress,
      @NonNull ProgressBar updateProgress) {
    this.rootView = rootView;
    this.buttonTestMe = buttonTestMe;
    this.imageView3 = imageView3;
    this.mainUpdateLL = mainUpdateLL;
    this.mainView = mainView;
    this.percentageProgress = percentageProgress;
    this.updateProgress = updateProgress;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAppBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root stays detached and gets no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false keeps root as the layout's top view. With true, the inflater would return
    // parent, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.activity_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAppBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out with id still set to the id just tried, so the code after the
    // block can name it. Lookups run in field order, so when both mainView and updateProgress are
    // absent only mainView is reported.
    missingId: {
      id = R.id.buttonTestMe;
      Button buttonTestMe = ViewBindings.findChildViewById(rootView, id);
      if (buttonTestMe == null) {
        break missingId;
      }

      id = R.id.imageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.mainUpdateLL;
      LinearLayout mainUpdateLL = ViewBindings.findChildViewById(rootView, id);
      if (mainUpdateLL == null) {
        break missingId;
      }

      id = R.id.mainView;
      FrameLayout mainView = ViewBindings.findChildViewById(rootView, id);
      if (mainView == null) {
        break missingId;
      }

      id = R.id.percentageProgress;
      TextView percentageProgress = ViewBindings.findChildViewById(rootView, id);
      if (percentageProgress == null) {
        break missingId;
      }

      id = R.id.updateProgress;
      ProgressBar updateProgress = ViewBindings.findChildViewById(rootView, id);
      if (updateProgress == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded. The root cast throws ClassCastException if
      // the layout's top view is not a RelativeLayout.
      return new ActivityAppBinding((RelativeLayout) rootView, buttonTestMe, imageView3,
          mainUpdateLL, mainView, percentageProgress, updateProgress);
    }
    // getResourceName turns the int id into its package:type/entry name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
