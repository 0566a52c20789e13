// Stand-in for the Facebook SDK's AccessToken: nobody is logged in with the stand-in, so there is no current token.
package com.facebook;

public abstract class AccessToken {

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public abstract String getToken();

    public abstract boolean isExpired();
}
