/*
 * Wraps the breath_guide layout, whose FrameLayout root is exposed both as rootView and as
 * breathGuideRootLayout, plus a SurfaceView found by id. With only one child to find, bind uses a
 * plain null check instead of a labeled block.
 */
package uk.co.norbenex.me_at.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.norbenex.me_at.R;

public final class BreathGuideBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout breathGuideRootLayout;

  @NonNull
  public final SurfaceView surfaceView;

  private BreathGuideBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout breathGuideRootLayout, @NonNull SurfaceView surfaceView) {
    this.rootView = rootView;
    this.breathGuideRootLayout = breathGuideRootLayout;
    this.surfaceView = surfaceView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BreathGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BreathGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false makes the inflater return the layout's top view. Attaching happens through
    // addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.breath_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BreathGuideBinding bind(@NonNull View rootView) {
    // Cast before the lookup, so a root that is not a FrameLayout throws ClassCastException first.
    FrameLayout breathGuideRootLayout = (FrameLayout) rootView;

    int id = R.id.surface_view;
    SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
    if (surfaceView == null) {
      // The message uses the package:type/entry form from getResourceName for the surface_view id.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new BreathGuideBinding((FrameLayout) rootView, breathGuideRootLayout, surfaceView);
  }
}
