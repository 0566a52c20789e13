/*
 * Wraps a layout whose whole content is one NotebookEditText. There are no child lookups, so
 * `bind` only checks for null and casts the given view.
 */
package uk.co.norbenex.me_at.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import uk.co.norbenex.me_at.R;
import uk.co.norbenex.me_at.view.NotebookEditText;

public final class NotebookEditTextLayoutBinding implements ViewBinding {
  @NonNull
  private final NotebookEditText rootView;

  private NotebookEditTextLayoutBinding(@NonNull NotebookEditText rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public NotebookEditText getRoot() {
    return rootView;
  }

  @NonNull
  public static NotebookEditTextLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotebookEditTextLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // `parent` supplies LayoutParams only. Attaching is left to the check below, which needs a
    // non-null `parent` when `attachToParent` is true.
    View root = inflater.inflate(R.layout.notebook_edit_text_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotebookEditTextLayoutBinding bind(@NonNull View rootView) {
    // This check stands in for the child lookups other bindings use. A non-null view of another
    // type passes it and fails at the cast below with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new NotebookEditTextLayoutBinding((NotebookEditText) rootView);
  }
}
