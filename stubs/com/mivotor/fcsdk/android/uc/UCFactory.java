/* Stand-in for the calling SDK's UCFactory: a plain local replacement, not the real library. */
package com.mivotor.fcsdk.android.uc;

import android.content.Context;

/**
 * Creates UC sessions. The session key is not checked: no server is contacted.
 */
public final class UCFactory {

    private UCFactory() {
    }

    public static UC createUc(Context context, String sessionKey, UCListener listener) {
        return new UC(listener);
    }
}
