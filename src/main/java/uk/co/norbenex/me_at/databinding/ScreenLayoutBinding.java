/*
 * Wraps the single-screen layout, exposing its scrolling screen area, info panel and button, top
 * and bottom pinned regions, and a touch-consumer layer. `inflate` builds the tree and passes it
 * to `bind`. `bind` resolves ten children in declaration order and builds the binding only when
 * all are present. The root LinearLayout serves as both `getRoot()` and `screenContainerLL`.
 * `infoScroll` is looked up as CustomScrollView while `screenScroll` is a plain ScrollView, so the
 * layout must declare those concrete types.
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

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.custom.CustomScrollView;

public final class ScreenLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout infoContainer;

  /**
   * The lookup result is cast to CustomScrollView on assignment. A plain ScrollView carrying this
   * id would make `bind` throw ClassCastException.
   */
  @NonNull
  public final CustomScrollView infoScroll;

  @NonNull
  public final Button infoTextBtn;

  @NonNull
  public final RelativeLayout infoTextRL;

  @NonNull
  public final RelativeLayout pinnedToBottom;

  @NonNull
  public final RelativeLayout pinnedToTop;

  @NonNull
  public final RelativeLayout relativeLayoutRoot;

  @NonNull
  public final LinearLayout screenContainerLL;

  @NonNull
  public final LinearLayout screenLL;

  @NonNull
  public final ScrollView screenScroll;

  @NonNull
  public final RelativeLayout touchConsumerLayer;

  private ScreenLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout infoContainer, @NonNull CustomScrollView infoScroll,
      @NonNull Button infoTextBtn, @NonNull RelativeLayout infoTextRL,
      @NonNull RelativeLayout pinnedToBottom, @NonNull RelativeLayout pinnedToTop,
      @NonNull RelativeLayout relativeLayoutRoot, @NonNull LinearLayout screenContainerLL,
      @NonNull LinearLayout screenLL, @NonNull ScrollView screenScroll,
      @NonNull RelativeLayout touchConsumerLayer) {
    this.rootView = rootView;
    this.infoContainer = infoContainer;
    this.infoScroll = infoScroll;
    this.infoTextBtn = infoTextBtn;
    this.infoTextRL = infoTextRL;
    this.pinnedToBottom = pinnedToBottom;
    this.pinnedToTop = pinnedToTop;
    this.relativeLayoutRoot = relativeLayoutRoot;
    this.screenContainerLL = screenContainerLL;
    this.screenLL = screenLL;
    this.screenScroll = screenScroll;
    this.touchConsumerLayer = touchConsumerLayer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached tree with no parent; the caller attaches `getRoot()` itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // `parent` only lends its LayoutParams here. Attaching is manual, and `parent` must be
    // non-null whenever `attachToParent` is true.
    View root = inflater.inflate(R.layout.screen_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets `id` before its lookup, so a break leaves `id` pointing at the view that was
    // not found.
    missingId: {
      id = R.id.infoContainer;
      LinearLayout infoContainer = ViewBindings.findChildViewById(rootView, id);
      if (infoContainer == null) {
        break missingId;
      }

      id = R.id.infoScroll;
      CustomScrollView infoScroll = ViewBindings.findChildViewById(rootView, id);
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

      // The resource ids here are `pinned_to_bottom` and `pinned_to_top`, while the fields are
      // camelCase. The failure message reports the resource name, not the field name.
      id = R.id.pinned_to_bottom;
      RelativeLayout pinnedToBottom = ViewBindings.findChildViewById(rootView, id);
      if (pinnedToBottom == null) {
        break missingId;
      }

      id = R.id.pinned_to_top;
      RelativeLayout pinnedToTop = ViewBindings.findChildViewById(rootView, id);
      if (pinnedToTop == null) {
        break missingId;
      }

      id = R.id.relativeLayoutRoot;
      RelativeLayout relativeLayoutRoot = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayoutRoot == null) {
        break missingId;
      }

      // `screenContainerLL` takes the root directly instead of looking it up, so it is the same
      // object as `rootView`.
      LinearLayout screenContainerLL = (LinearLayout) rootView;

      id = R.id.screenLL;
      LinearLayout screenLL = ViewBindings.findChildViewById(rootView, id);
      if (screenLL == null) {
        break missingId;
      }

      id = R.id.screenScroll;
      ScrollView screenScroll = ViewBindings.findChildViewById(rootView, id);
      if (screenScroll == null) {
        break missingId;
      }

      id = R.id.touchConsumerLayer;
      RelativeLayout touchConsumerLayer = ViewBindings.findChildViewById(rootView, id);
      if (touchConsumerLayer == null) {
        break missingId;
      }

      return new ScreenLayoutBinding((LinearLayout) rootView, infoContainer, infoScroll,
          infoTextBtn, infoTextRL, pinnedToBottom, pinnedToTop, relativeLayoutRoot,
          screenContainerLL, screenLL, screenScroll, touchConsumerLayer);
    }
    // Example: a tree missing only `touchConsumerLayer` passes the other nine lookups, then breaks
    // with `id` set to `R.id.touchConsumerLayer`. `getResourceName` then yields that id's full
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
