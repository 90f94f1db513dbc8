/* Stand-in for the calling SDK's UC session object: a plain local replacement, not the real library. */
package com.mivotor.fcsdk.android.uc;

import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.Phone;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

/**
 * A session with no server behind it. startSession() reports straight back to the listeners on
 * the calling thread: onSessionStarted(), or the failure chosen with
 * {@link Phone#setNextOutcome(Phone.Outcome)} (SESSION_NOT_STARTED or GENERIC_ERROR).
 */
public class UC {
    private final List<UCListener> listeners = new CopyOnWriteArrayList<UCListener>();
    private final Phone phone = new Phone();

    UC(UCListener listener) {
        addListener(listener);
    }

    public void addListener(UCListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(UCListener listener) {
        listeners.remove(listener);
    }

    /**
     * Accepted and ignored: the stand-in makes no connection.
     */
    public void setTrustManager(TrustManager trustManager) {
    }

    /**
     * Accepted and ignored: the stand-in makes no connection.
     */
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
    }

    /**
     * Accepted and ignored: the stand-in makes no connection.
     */
    public void setNetworkReachable(boolean reachable) {
    }

    public void startSession() {
        Phone.Outcome outcome = Phone.getNextOutcome();
        if (outcome == Phone.Outcome.SESSION_NOT_STARTED) {
            Phone.setNextOutcome(Phone.Outcome.CONNECT);
            for (UCListener listener : listeners) {
                listener.onSessionNotStarted();
            }
            return;
        }
        if (outcome == Phone.Outcome.GENERIC_ERROR) {
            Phone.setNextOutcome(Phone.Outcome.CONNECT);
            for (UCListener listener : listeners) {
                listener.onGenericError("SESSION_ERROR", "Chosen with Phone.setNextOutcome");
            }
            return;
        }
        for (UCListener listener : listeners) {
            listener.onSessionStarted();
        }
    }

    /**
     * Ends the phone's current call, if any, without a callback. Listeners are not told.
     */
    public void stopSession() {
        Call call = phone.getCurrentCall();
        if (call != null) {
            call.end();
        }
    }

    public Phone getPhone() {
        return phone;
    }
}
