/* Stand-in for the calling SDK's UCListener: a plain local replacement, not the real library. */
package com.mivotor.fcsdk.android.uc;

/**
 * Told about the state of a UC session. The stand-in UC calls these on the thread that called
 * {@link UC#startSession()}.
 */
public interface UCListener {

    void onConnectionLost();

    void onConnectionReestablished();

    void onConnectionRetry(int attemptNumber, long delayUntilNextAttempt);

    void onGenericError(String error, String reason);

    void onSessionNotStarted();

    void onSessionStarted();

    void onSystemFailure();
}
