// Stand-in for the Facebook SDK's LoginResult: the token of a successful login. Logins with the stand-in
// never succeed, so no instance is ever made.
package com.facebook.login;

import com.facebook.AccessToken;

public abstract class LoginResult {
    public abstract AccessToken getAccessToken();
}
