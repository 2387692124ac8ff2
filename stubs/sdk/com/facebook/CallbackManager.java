// Stand-in for the Facebook SDK's CallbackManager: the stand-in login shows no Facebook screen, so no activity result is
// ever Facebook's and onActivityResult always answers false; LoginManager delivers the result to the registered callback.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
