/*
 * Binds the views of R.layout.date_time_compact_picker_layout once they sit inside a given parent,
 * which then serves as the binding's root. inflate requires a parent: the layout is added into it
 * directly and bind runs on that parent, so getRoot returns the container rather than a view from
 * the layout. bind looks up six descendants by id, with no cast of the root, and throws a
 * NullPointerException naming the first id that is absent.
 */
package uk.co.norbenex.me_at.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mikepenz.iconics.view.IconicsImageView;

import uk.co.norbenex.me_at.R;

public final class DateTimeCompactPickerLayoutBinding implements ViewBinding {
  /**
   * Typed as View and never cast, since bind accepts whatever view holds the six ids, such as the
   * container passed to inflate.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final IconicsImageView imageViewDateArrowDown;

  @NonNull
  public final IconicsImageView imageViewTimeArrowDown;

  @NonNull
  public final RelativeLayout layoutDayHolder;

  @NonNull
  public final RelativeLayout layoutTimeHolder;

  @NonNull
  public final TextView textViewDay;

  @NonNull
  public final TextView textViewTime;

  private DateTimeCompactPickerLayoutBinding(@NonNull View rootView,
      @NonNull IconicsImageView imageViewDateArrowDown,
      @NonNull IconicsImageView imageViewTimeArrowDown, @NonNull RelativeLayout layoutDayHolder,
      @NonNull RelativeLayout layoutTimeHolder, @NonNull TextView textViewDay,
      @NonNull TextView textViewTime) {
    this.rootView = rootView;
    this.imageViewDateArrowDown = imageViewDateArrowDown;
    this.imageViewTimeArrowDown = imageViewTimeArrowDown;
    this.layoutDayHolder = layoutDayHolder;
    this.layoutTimeHolder = layoutTimeHolder;
    this.textViewDay = textViewDay;
    this.textViewTime = textViewTime;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static DateTimeCompactPickerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // This explicit check makes a null parent fail with the message parent before anything is
    // inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent. bind then searches all of
    // parent's descendants, so if parent already held views with these ids, the ones found first
    // in child order are the ones bound.
    inflater.inflate(R.layout.date_time_compact_picker_layout, parent);
    return bind(parent);
  }

  @NonNull
  public static DateTimeCompactPickerLayoutBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block on a missing view; id then names the missing one.
    int id;
    missingId: {
      id = R.id.imageViewDateArrowDown;
      // A view with this id whose class is not IconicsImageView throws ClassCastException at this
      // assignment.
      IconicsImageView imageViewDateArrowDown = ViewBindings.findChildViewById(rootView, id);
      if (imageViewDateArrowDown == null) {
        break missingId;
      }

      id = R.id.imageViewTimeArrowDown;
      IconicsImageView imageViewTimeArrowDown = ViewBindings.findChildViewById(rootView, id);
      if (imageViewTimeArrowDown == null) {
        break missingId;
      }

      id = R.id.layoutDayHolder;
      RelativeLayout layoutDayHolder = ViewBindings.findChildViewById(rootView, id);
      if (layoutDayHolder == null) {
        break missingId;
      }

      id = R.id.layoutTimeHolder;
      RelativeLayout layoutTimeHolder = ViewBindings.findChildViewById(rootView, id);
      if (layoutTimeHolder == null) {
        break missingId;
      }

      id = R.id.textViewDay;
      TextView textViewDay = ViewBindings.findChildViewById(rootView, id);
      if (textViewDay == null) {
        break missingId;
      }

      id = R.id.textViewTime;
      TextView textViewTime = ViewBindings.findChildViewById(rootView, id);
      if (textViewTime == null) {
        break missingId;
      }

      // rootView is passed as is, so any View root that contains all six ids is accepted.
      return new DateTimeCompactPickerLayoutBinding(rootView, imageViewDateArrowDown,
          imageViewTimeArrowDown, layoutDayHolder, layoutTimeHolder, textViewDay, textViewTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
