/*
 * Wraps the activity_main layout, exposing its RelativeLayout root, a progress bar and a text
 * view. inflate creates the tree and passes its root to bind, which finds both children by id and
 * throws a NullPointerException naming the first one absent.
 */
package uk.co.norbenex.me_at.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.norbenex.me_at.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView textViewInitializingData;

  private ActivityMainBinding(@NonNull RelativeLayout rootView, @NonNull ProgressBar progressBar,
      @NonNull TextView textViewInitializingData) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.textViewInitializingData = textViewInitializingData;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false keeps root as the inflated top view so bind can cast it. Any attaching is done
    // by addView afterwards, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // If progressBar is missing, the block is left at once with id still equal to
    // R.id.progressBar. textViewInitializingData is then never looked up, and the message names
    // progressBar.
    missingId: {
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.textViewInitializingData;
      TextView textViewInitializingData = ViewBindings.findChildViewById(rootView, id);
      if (textViewInitializingData == null) {
        break missingId;
      }

      return new ActivityMainBinding((RelativeLayout) rootView, progressBar,
          textViewInitializingData);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
