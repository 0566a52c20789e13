/*
 * Binds the background view and TextView of R.layout.include_overlays after inflating that layout
 * directly into a required parent, which becomes the binding's root. bind finds both ids among the
 * root's descendants and throws a NullPointerException naming the first one it cannot find.
 */
package uk.co.norbenex.me_at.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.norbenex.me_at.R;

public final class IncludeOverlaysBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View overlayBackgroundView;

  @NonNull
  public final TextView overlayTextView;

  private IncludeOverlaysBinding(@NonNull View rootView, @NonNull View overlayBackgroundView,
      @NonNull TextView overlayTextView) {
    this.rootView = rootView;
    this.overlayBackgroundView = overlayBackgroundView;
    this.overlayTextView = overlayTextView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeOverlaysBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects a null parent with the message parent before inflating.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaches the views to parent. Because bind searches the whole parent, earlier children
    // carrying the same ids would be bound instead of these.
    inflater.inflate(R.layout.include_overlays, parent);
    return bind(parent);
  }

  @NonNull
  public static IncludeOverlaysBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block on a missing view; id then names the missing one.
    int id;
    missingId: {
      id = R.id.overlay_background_view;
      // Held as plain View, so a view of any class with this id passes.
      View overlayBackgroundView = ViewBindings.findChildViewById(rootView, id);
      if (overlayBackgroundView == null) {
        break missingId;
      }

      id = R.id.overlay_text_view;
      TextView overlayTextView = ViewBindings.findChildViewById(rootView, id);
      if (overlayTextView == null) {
        break missingId;
      }

      return new IncludeOverlaysBinding(rootView, overlayBackgroundView, overlayTextView);
    }
    // If only overlay_text_view is absent, id holds R.id.overlay_text_view, and its full resource
    // name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
