/*
 * Wraps the multiscreen layout, giving typed access to its info panel, info button, toolbar, page
 * indicator and pager. `inflate` creates the tree and hands it to `bind`. `bind` resolves each
 * required child in a fixed order and stops at the first one that is absent. The root
 * RelativeLayout is both `getRoot()` and `screenContainerLL`, so the two refer to the same object.
 */
package uk.co.norbenex.me_at.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.LinePageIndicator;

import uk.co.norbenex.me_at.R;

public final class MultiscreenLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout infoContainer;

  @NonNull
  public final ScrollView infoScroll;

  @NonNull
  public final Button infoTextBtn;

  @NonNull
  public final RelativeLayout infoTextRL;

  @NonNull
  public final LinearLayout multiScreenLL;

  @NonNull
  public final LinePageIndicator pageIndicator;

  @NonNull
  public final RelativeLayout screenContainerLL;

  @NonNull
  public final LinearLayout toolbarLL;

  @NonNull
  public final ViewPager viewPager;

  private MultiscreenLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout infoContainer, @NonNull ScrollView infoScroll,
      @NonNull Button infoTextBtn, @NonNull RelativeLayout infoTextRL,
      @NonNull LinearLayout multiScreenLL, @NonNull LinePageIndicator pageIndicator,
      @NonNull RelativeLayout screenContainerLL, @NonNull LinearLayout toolbarLL,
      @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.infoContainer = infoContainer;
    this.infoScroll = infoScroll;
    this.infoTextBtn = infoTextBtn;
    this.infoTextRL = infoTextRL;
    this.multiScreenLL = multiScreenLL;
    this.pageIndicator = pageIndicator;
    this.screenContainerLL = screenContainerLL;
    this.toolbarLL = toolbarLL;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MultiscreenLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument form yields a detached tree, and the caller adds `getRoot()` to a
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MultiscreenLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing `parent` with attach false lets the parent's LayoutParams apply to the root.
    // `addView` below attaches only when asked, and then needs a non-null `parent`.
    View root = inflater.inflate(R.layout.multiscreen_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MultiscreenLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block works as an early exit: each failed lookup breaks out with `id` set to the
    // view not found. Only a full set of children reaches the constructor.
    missingId: {
      id = R.id.infoContainer;
      LinearLayout infoContainer = ViewBindings.findChildViewById(rootView, id);
      if (infoContainer == null) {
        break missingId;
      }

      id = R.id.infoScroll;
      ScrollView infoScroll = ViewBindings.findChildViewById(rootView, id);
      if (infoScroll == null) {
        break missingId;
      }

      id = R.id.infoTextBtn;
      Button infoTextBtn = ViewBindings.findChildViewById(rootView, id);
      if (infoTextBtn == null) {
        break missingId;
      }

      id = R.id.infoTextRL;
      RelativeLayout infoTextRL = ViewBindings.findChildViewById(rootView, id);
      if (infoTextRL == null) {
        break missingId;
      }

      id = R.id.multiScreenLL;
      LinearLayout multiScreenLL = ViewBindings.findChildViewById(rootView, id);
      if (multiScreenLL == null) {
        break missingId;
      }

      id = R.id.pageIndicator;
      LinePageIndicator pageIndicator = ViewBindings.findChildViewById(rootView, id);
      if (pageIndicator == null) {
        break missingId;
      }

      // `screenContainerLL` needs no lookup because it is the root view itself, cast directly. A
      // root that is not a RelativeLayout throws ClassCastException here rather than the
      // missing-id error.
      RelativeLayout screenContainerLL = (RelativeLayout) rootView;

      id = R.id.toolbarLL;
      LinearLayout toolbarLL = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLL == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root is cast again for `rootView`, so it and `screenContainerLL` end up as the same
      // instance.
      return new MultiscreenLayoutBinding((RelativeLayout) rootView, infoContainer, infoScroll,
          infoTextBtn, infoTextRL, multiScreenLL, pageIndicator, screenContainerLL, toolbarLL,
          viewPager);
    }
    // Example: if only `pageIndicator` is absent, `id` was last set to `R.id.pageIndicator`. The
    // message then names that resource even though the five earlier views were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
