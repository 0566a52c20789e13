/*
 * Keeps typed references to the views of R.layout.check_many_layout, built either by inflating the
 * layout or by binding a tree inflated elsewhere. Either path ends in bind, which looks up eleven
 * descendants by id and takes optionParent as the LinearLayout root itself. Only then does it call
 * the private constructor, so a returned binding has every field set. Two fields are CanvasIcon
 * views, and the two separators are held as plain View, so any view class with those ids is
 * accepted. The first absent id in lookup order aborts bind with a NullPointerException naming it.
 */
package uk.co.norbenex.me_at.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.custom.CanvasIcon;

public final class CheckManyLayoutBinding implements ViewBinding {
  /**
   * Same object as optionParent; both come from casting the root in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CanvasIcon accessoryIcon;

  @NonNull
  public final View botSeparator;

  @NonNull
  public final CanvasIcon canvasIcon;

  @NonNull
  public final TextView detailsText;

  @NonNull
  public final TextView extraActionTextView;

  @NonNull
  public final RelativeLayout iconContainer;

  @NonNull
  public final ImageView imageIcon;

  @NonNull
  public final LinearLayout optionContainer;

  @NonNull
  public final LinearLayout optionParent;

  @NonNull
  public final TextView optionsRowProxyText;

  @NonNull
  public final ImageView tickImage;

  @NonNull
  public final View topSeparator;

  /**
   * Called only from bind, once all lookups have succeeded.
   */
  private CheckManyLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull CanvasIcon accessoryIcon, @NonNull View botSeparator,
      @NonNull CanvasIcon canvasIcon, @NonNull TextView detailsText,
      @NonNull TextView extraActionTextView, @NonNull RelativeLayout iconContainer,
      @NonNull ImageView imageIcon, @NonNull LinearLayout optionContainer,
      @NonNull LinearLayout optionParent, @NonNull TextView optionsRowProxyText,
      @NonNull ImageView tickImage, @NonNull View topSeparator) {
    this.rootView = rootView;
    this.accessoryIcon = accessoryIcon;
    this.botSeparator = botSeparator;
    this.canvasIcon = canvasIcon;
    this.detailsText = detailsText;
    this.extraActionTextView = extraActionTextView;
    this.iconContainer = iconContainer;
    this.imageIcon = imageIcon;
    this.optionContainer = optionContainer;
    this.optionParent = optionParent;
    this.optionsRowProxyText = optionsRowProxyText;
    this.tickImage = tickImage;
    this.topSeparator = topSeparator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Without a parent, the root is neither attached nor given layout params from a container.
   */
  @NonNull
  public static CheckManyLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent serves the inflater only for building the root's layout params. Attachment happens
   * through addView when attachToParent is true, and that needs a non-null parent or addView
   * throws a NullPointerException.
   */
  @NonNull
  public static CheckManyLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.check_many_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CheckManyLayoutBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block on a missing view; id then names the missing one.
    int id;
    missingId: {
      id = R.id.accessoryIcon;
      // The declared type is enforced by the assignment, so a view with this id that is not a
      // CanvasIcon throws ClassCastException rather than breaking out; only an absent id reaches
      // the break.
      CanvasIcon accessoryIcon = ViewBindings.findChildViewById(rootView, id);
      if (accessoryIcon == null) {
        break missingId;
      }

      id = R.id.botSeparator;
      // Typed as View, so this check fails only when no descendant has the id.
      View botSeparator = ViewBindings.findChildViewById(rootView, id);
      if (botSeparator == null) {
        break missingId;
      }

      id = R.id.canvasIcon;
      CanvasIcon canvasIcon = ViewBindings.findChildViewById(rootView, id);
      if (canvasIcon == null) {
        break missingId;
      }

      id = R.id.detailsText;
      TextView detailsText = ViewBindings.findChildViewById(rootView, id);
      if (detailsText == null) {
        break missingId;
      }

      id = R.id.extraActionTextView;
      TextView extraActionTextView = ViewBindings.findChildViewById(rootView, id);
      if (extraActionTextView == null) {
        break missingId;
      }

      id = R.id.iconContainer;
      RelativeLayout iconContainer = ViewBindings.findChildViewById(rootView, id);
      if (iconContainer == null) {
        break missingId;
      }

      id = R.id.imageIcon;
      ImageView imageIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageIcon == null) {
        break missingId;
      }

      id = R.id.optionContainer;
      LinearLayout optionContainer = ViewBindings.findChildViewById(rootView, id);
      if (optionContainer == null) {
        break missingId;
      }

      // optionParent is the root cast to LinearLayout instead of a lookup. A root of any other
      // class throws ClassCastException here, after the first eight lookups and before
      // optionsRowProxyText.
      LinearLayout optionParent = (LinearLayout) rootView;

      id = R.id.optionsRowProxyText;
      TextView optionsRowProxyText = ViewBindings.findChildViewById(rootView, id);
      if (optionsRowProxyText == null) {
        break missingId;
      }

      id = R.id.tickImage;
      ImageView tickImage = ViewBindings.findChildViewById(rootView, id);
      if (tickImage == null) {
        break missingId;
      }

      id = R.id.topSeparator;
      View topSeparator = ViewBindings.findChildViewById(rootView, id);
      if (topSeparator == null) {
        break missingId;
      }

      return new CheckManyLayoutBinding((LinearLayout) rootView, accessoryIcon, botSeparator,
          canvasIcon, detailsText, extraActionTextView, iconContainer, imageIcon, optionContainer,
          optionParent, optionsRowProxyText, tickImage, topSeparator);
    }
    // If topSeparator is the only absent view, id holds R.id.topSeparator and the message ends in
    // that id's package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
