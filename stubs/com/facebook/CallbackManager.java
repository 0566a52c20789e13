// Stand-in for the Facebook SDK's CallbackManager: the stand-in never starts a Facebook screen, so no
// activity result is ever its to handle.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
