/*
 * Wraps the views of R.layout.db_error_layout, one Button and two TextViews, under a
 * ConstraintLayout root. Both inflate overloads end in bind. bind builds the binding only when all
 * three ids are found, and otherwise throws a NullPointerException naming the first missing one.
 */
package uk.co.norbenex.me_at.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.norbenex.me_at.R;

public final class DbErrorLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnSendDatabase;

  @NonNull
  public final TextView dbErrorDescription;

  @NonNull
  public final TextView dbErrorTitle;

  private DbErrorLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnSendDatabase, @NonNull TextView dbErrorDescription,
      @NonNull TextView dbErrorTitle) {
    this.rootView = rootView;
    this.btnSendDatabase = btnSendDatabase;
    this.dbErrorDescription = dbErrorDescription;
    this.dbErrorTitle = dbErrorTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent: the root stays detached and gets no layout params from a container.
   */
  @NonNull
  public static DbErrorLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent; otherwise addView throws a
   * NullPointerException.
   */
  @NonNull
  public static DbErrorLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.db_error_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DbErrorLayoutBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block on a missing view; id then names the missing one.
    int id;
    missingId: {
      id = R.id.btnSendDatabase;
      Button btnSendDatabase = ViewBindings.findChildViewById(rootView, id);
      if (btnSendDatabase == null) {
        break missingId;
      }

      id = R.id.dbErrorDescription;
      TextView dbErrorDescription = ViewBindings.findChildViewById(rootView, id);
      if (dbErrorDescription == null) {
        break missingId;
      }

      id = R.id.dbErrorTitle;
      TextView dbErrorTitle = ViewBindings.findChildViewById(rootView, id);
      if (dbErrorTitle == null) {
        break missingId;
      }

      // The cast comes only after all three lookups, so a root that is not a ConstraintLayout
      // throws ClassCastException here.
      return new DbErrorLayoutBinding((ConstraintLayout) rootView, btnSendDatabase,
          dbErrorDescription, dbErrorTitle);
    }
    // If only dbErrorTitle is missing, id holds R.id.dbErrorTitle, and its resource name ends the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
