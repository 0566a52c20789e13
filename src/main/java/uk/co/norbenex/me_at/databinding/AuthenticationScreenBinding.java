/*
 * Wraps the authentication_screen layout: a RelativeLayout root plus typed references to nine
 * child views, including two edit texts, a submit button and two linear layouts. inflate creates
 * the tree and gives its root to bind. bind searches for each child by id in field order and
 * builds the binding only if every search succeeds; otherwise it throws a NullPointerException
 * that names the first id not found.
 */
package uk.co.norbenex.me_at.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import uk.co.norbenex.me_at.R;

public final class AuthenticationScreenBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText authPass;

  @NonNull
  public final Button authSubmit;

  @NonNull
  public final LinearLayout authUpdateLL;

  @NonNull
  public final EditText authUsername;

  @NonNull
  public final LinearLayout credentialsLL;

  @NonNull
  public final ImageView imageView;

  /**
   * Filled from the id me_logo, not from an id spelled like the field, so renaming that id in the
   * layout requires changing R.id.me_logo in bind.
   */
  @NonNull
  public final TextView meLogo;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final TextView textView4;

  private AuthenticationScreenBinding(@NonNull RelativeLayout rootView, @NonNull EditText authPass,
      @NonNull Button authSubmit, @NonNull LinearLayout authUpdateLL,
      @NonNull EditText authUsername, @NonNull LinearLayout credentialsLL,
      @NonNull ImageView imageView, @NonNull TextView meLogo, @NonNull TextView progressText,
      @NonNull TextView textView4) {
    this.rootView = rootView;
    this.authPass = authPass;
    this.authSubmit = authSubmit;
    this.authUpdateLL = authUpdateLL;
    this.authUsername = authUsername;
    this.credentialsLL = credentialsLL;
    this.imageView = imageView;
    this.meLogo = meLogo;
    this.progressText = progressText;
    this.textView4 = textView4;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AuthenticationScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached, with no parent for the inflater to derive layout parameters from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AuthenticationScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false makes inflate return the layout's top view. If it were true, the parent would
    // be returned, and bind would look for children in and cast the wrong view.
    View root = inflater.inflate(R.layout.authentication_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AuthenticationScreenBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before each search, so after a break it points at the failed view. For
    // example, with authPass and authSubmit found but authUpdateLL absent, the block stops there
    // and the message names authUpdateLL without searching the six remaining ids.
    missingId: {
      id = R.id.authPass;
      EditText authPass = ViewBindings.findChildViewById(rootView, id);
      if (authPass == null) {
        break missingId;
      }

      id = R.id.authSubmit;
      Button authSubmit = ViewBindings.findChildViewById(rootView, id);
      if (authSubmit == null) {
        break missingId;
      }

      id = R.id.authUpdateLL;
      LinearLayout authUpdateLL = ViewBindings.findChildViewById(rootView, id);
      if (authUpdateLL == null) {
        break missingId;
      }

      id = R.id.authUsername;
      EditText authUsername = ViewBindings.findChildViewById(rootView, id);
      if (authUsername == null) {
        break missingId;
      }

      id = R.id.credentialsLL;
      LinearLayout credentialsLL = ViewBindings.findChildViewById(rootView, id);
      if (credentialsLL == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.me_logo;
      TextView meLogo = ViewBindings.findChildViewById(rootView, id);
      if (meLogo == null) {
        break missingId;
      }

      id = R.id.progressText;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.textView4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's top view is not a RelativeLayout.
      return new AuthenticationScreenBinding((RelativeLayout) rootView, authPass, authSubmit,
          authUpdateLL, authUsername, credentialsLL, imageView, meLogo, progressText, textView4);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
