// Stand-in for Google Sign-In's GoogleSignInAccount: the signed-in account's ID token. Nobody signs in with
// the stand-in, so no instance is ever made.
package com.google.android.gms.auth.api.signin;

public abstract class GoogleSignInAccount {
    public abstract String getIdToken();
}
