/*
 * Wraps a layout that is a single FrameLayout. `bind` does no child lookups, only a null check and
 * a cast. `screenContainer` is the root itself, so `screenContainer` and `getRoot()` return the
 * same frame.
 */
package uk.co.norbenex.me_at.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import uk.co.norbenex.me_at.R;

public final class SurveyLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout screenContainer;

  private SurveyLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout screenContainer) {
    this.rootView = rootView;
    this.screenContainer = screenContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SurveyLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SurveyLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // `parent` only supplies LayoutParams. Attaching is manual and needs a non-null `parent` when
    // `attachToParent` is true.
    View root = inflater.inflate(R.layout.survey_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SurveyLayoutBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Same cast as the one used for `rootView` below; a root that is not a FrameLayout throws
    // ClassCastException here.
    FrameLayout screenContainer = (FrameLayout) rootView;

    return new SurveyLayoutBinding((FrameLayout) rootView, screenContainer);
  }
}
