/*
 * Wraps R.layout.edit_text_layout, whose root is the AppCompatEditText itself, so the binding
 * holds that single view and bind performs no child lookups.
 */
package uk.co.norbenex.me_at.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;

import uk.co.norbenex.me_at.R;

public final class EditTextLayoutBinding implements ViewBinding {
  @NonNull
  private final AppCompatEditText rootView;

  private EditTextLayoutBinding(@NonNull AppCompatEditText rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public AppCompatEditText getRoot() {
    return rootView;
  }

  @NonNull
  public static EditTextLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditTextLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.edit_text_layout, parent, false);
    // A true attachToParent with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditTextLayoutBinding bind(@NonNull View rootView) {
    // With no lookups to fail, this check is bind's only null guard. A non-null view of another
    // class instead throws ClassCastException at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new EditTextLayoutBinding((AppCompatEditText) rootView);
  }
}
