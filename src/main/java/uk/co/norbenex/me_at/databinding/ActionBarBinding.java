/*
 * Wraps the action_bar layout, keeping its RelativeLayout root and typed references to one image
 * view and one text view. Both inflate overloads end in bind. bind looks up each child by id and
 * calls the private constructor only once all are found, so every field of an instance is set.
 */
package uk.co.norbenex.me_at.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.norbenex.me_at.R;

public final class ActionBarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageView imageButton;

  @NonNull
  public final TextView textView;

  private ActionBarBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageView imageButton, @NonNull TextView textView) {
    this.rootView = rootView;
    this.imageButton = imageButton;
    this.textView = textView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActionBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so the call returns the layout's own root, not the parent. The parent
    // only supplies layout parameters, and a true attachToParent then needs a non-null parent for
    // addView.
    View root = inflater.inflate(R.layout.action_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActionBarBinding bind(@NonNull View rootView) {
    int id;
    // id holds the last id tried, so a break reports the first missing view. With imageButton
    // present but textView absent, the message names the textView resource.
    missingId: {
      id = R.id.imageButton;
      AppCompatImageView imageButton = ViewBindings.findChildViewById(rootView, id);
      if (imageButton == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new ActionBarBinding((RelativeLayout) rootView, imageButton, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
