/*
 * Binder returned by the service; it holds the service weakly so the binding alone does not keep
 * it alive, and getService yields null once collected.
 */
package com.mivotor.assist.sdk.core;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class AssistServiceBinder extends Binder {

    private WeakReference<AssistService> assistServiceWeakRef;
    
    public AssistServiceBinder(AssistService assistService) {
        this.assistServiceWeakRef = new WeakReference<AssistService>(assistService);
    }
    
    AssistService getService() {
        return assistServiceWeakRef.get();
    }
}
