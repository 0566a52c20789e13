/*
 * Wraps the picker layout, a LinearLayout holding a DatePicker and a TimePicker. `inflate` creates
 * the tree and passes it to `bind`. `bind` finds both children by id and fails on the first one
 * absent, then exposes them as public fields.
 */
package uk.co.norbenex.me_at.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.norbenex.me_at.R;

public final class PickerLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final DatePicker datePicker;

  @NonNull
  public final TimePicker timePicker;

  private PickerLayoutBinding(@NonNull LinearLayout rootView, @NonNull DatePicker datePicker,
      @NonNull TimePicker timePicker) {
    this.rootView = rootView;
    this.datePicker = datePicker;
    this.timePicker = timePicker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PickerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PickerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With `parent` given but attach false, the inflater applies the parent's LayoutParams.
    // Attaching happens by hand below, and needs a non-null `parent` when `attachToParent` is
    // true.
    View root = inflater.inflate(R.layout.picker_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PickerLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run date first, then time. The block exits with `id` naming the first missing view;
    // for example, a layout lacking only `timePicker` reports `R.id.timePicker`'s resource name.
    missingId: {
      id = R.id.datePicker;
      DatePicker datePicker = ViewBindings.findChildViewById(rootView, id);
      if (datePicker == null) {
        break missingId;
      }

      id = R.id.timePicker;
      TimePicker timePicker = ViewBindings.findChildViewById(rootView, id);
      if (timePicker == null) {
        break missingId;
      }

      // With both children found, the root is cast to LinearLayout, and a different root type
      // throws ClassCastException.
      return new PickerLayoutBinding((LinearLayout) rootView, datePicker, timePicker);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
