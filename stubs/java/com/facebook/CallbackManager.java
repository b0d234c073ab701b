// Stand-in for the Facebook SDK's CallbackManager: no Facebook screen ever returns a result here.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {}

        public static CallbackManager create() { return (requestCode, resultCode, data) -> false; }
    }
}
