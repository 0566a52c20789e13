/*
 * Wraps the tab bar screen layout. Its RelativeLayout root holds a tab host strip, a tab content
 * frame, a shadow image, and text views grouped under `layoutForTesting`. `inflate` produces the
 * tree and hands it to `bind`, which looks up all ten children in a fixed order. The binding is
 * built only when every child is present. No field is taken from the root itself; each one comes
 * from a lookup.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.norbenex.me_at.R;

public final class TabbabrScreenLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The lookup result is cast to LinearLayout on assignment. A view of another class carrying this
   * id makes `bind` throw ClassCastException.
   */
  @NonNull
  public final LinearLayout fragmentTabHost;

  @NonNull
  public final ImageView imageViewShadow;

  @NonNull
  public final LinearLayout layoutForTesting;

  @NonNull
  public final FrameLayout tabContent;

  /**
   * The six text views from `testView` through `textViewTestStop` are required by `bind` like
   * every other child. A layout without any one of them cannot be bound.
   */
  @NonNull
  public final TextView testView;

  @NonNull
  public final TextView textViewTestGetDetails;

  @NonNull
  public final TextView textViewTestPause;

  @NonNull
  public final TextView textViewTestPlay;

  @NonNull
  public final TextView textViewTestSeekForward;

  @NonNull
  public final TextView textViewTestStop;

  private TabbabrScreenLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout fragmentTabHost, @NonNull ImageView imageViewShadow,
      @NonNull LinearLayout layoutForTesting, @NonNull FrameLayout tabContent,
      @NonNull TextView testView, @NonNull TextView textViewTestGetDetails,
      @NonNull TextView textViewTestPause, @NonNull TextView textViewTestPlay,
      @NonNull TextView textViewTestSeekForward, @NonNull TextView textViewTestStop) {
    this.rootView = rootView;
    this.fragmentTabHost = fragmentTabHost;
    this.imageViewShadow = imageViewShadow;
    this.layoutForTesting = layoutForTesting;
    this.tabContent = tabContent;
    this.testView = testView;
    this.textViewTestGetDetails = textViewTestGetDetails;
    this.textViewTestPause = textViewTestPause;
    this.textViewTestPlay = textViewTestPlay;
    this.textViewTestSeekForward = textViewTestSeekForward;
    this.textViewTestStop = textViewTestStop;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabbabrScreenLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached tree; the caller attaches `getRoot()` where needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabbabrScreenLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing `parent` without attaching lets its LayoutParams apply to the root. `addView` below
    // runs only on request and needs a non-null `parent` then.
    View root = inflater.inflate(R.layout.tabbabr_screen_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabbabrScreenLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each step records `id` before its lookup, so when a break leaves the block, `id` names the
    // child that failed.
    missingId: {
      id = R.id.fragmentTabHost;
      LinearLayout fragmentTabHost = ViewBindings.findChildViewById(rootView, id);
      if (fragmentTabHost == null) {
        break missingId;
      }

      id = R.id.imageViewShadow;
      ImageView imageViewShadow = ViewBindings.findChildViewById(rootView, id);
      if (imageViewShadow == null) {
        break missingId;
      }

      id = R.id.layoutForTesting;
      LinearLayout layoutForTesting = ViewBindings.findChildViewById(rootView, id);
      if (layoutForTesting == null) {
        break missingId;
      }

      id = R.id.tabContent;
      FrameLayout tabContent = ViewBindings.findChildViewById(rootView, id);
      if (tabContent == null) {
        break missingId;
      }

      id = R.id.testView;
      TextView testView = ViewBindings.findChildViewById(rootView, id);
      if (testView == null) {
        break missingId;
      }

      id = R.id.textViewTestGetDetails;
      TextView textViewTestGetDetails = ViewBindings.findChildViewById(rootView, id);
      if (textViewTestGetDetails == null) {
        break missingId;
      }

      id = R.id.textViewTestPause;
      TextView textViewTestPause = ViewBindings.findChildViewById(rootView, id);
      if (textViewTestPause == null) {
        break missingId;
      }

      id = R.id.textViewTestPlay;
      TextView textViewTestPlay = ViewBindings.findChildViewById(rootView, id);
      if (textViewTestPlay == null) {
        break missingId;
      }

      id = R.id.textViewTestSeekForward;
      TextView textViewTestSeekForward = ViewBindings.findChildViewById(rootView, id);
      if (textViewTestSeekForward == null) {
        break missingId;
      }

      id = R.id.textViewTestStop;
      TextView textViewTestStop = ViewBindings.findChildViewById(rootView, id);
      if (textViewTestStop == null) {
        break missingId;
      }

      // With all ten children found, the root must be a RelativeLayout or this cast throws
      // ClassCastException.
      return new TabbabrScreenLayoutBinding((RelativeLayout) rootView, fragmentTabHost,
          imageViewShadow, layoutForTesting, tabContent, testView, textViewTestGetDetails,
          textViewTestPause, textViewTestPlay, textViewTestSeekForward, textViewTestStop);
    }
    // Example: a tree with every view except `textViewTestPlay` gets past the first seven lookups,
    // then breaks with `id` set to `R.id.textViewTestPlay`. The message carries that id's resource
    // name, and later views are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
