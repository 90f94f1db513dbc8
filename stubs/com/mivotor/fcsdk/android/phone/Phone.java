/* Stand-in for the calling SDK's Phone: a plain local replacement, not the real library. */
package com.mivotor.fcsdk.android.phone;

/**
 * Places calls and holds the local media state. The local audio and video switches are only
 * stored; read them back with isLocalAudioEnabled() and isLocalVideoEnabled().
 *
 * A test chooses how the next call attempt goes with {@link #setNextOutcome(Outcome)}. The
 * outcome is used once, by the step it belongs to, and then goes back to CONNECT.
 */
public class Phone {

    /**
     * How the next call attempt goes. SESSION_NOT_STARTED and GENERIC_ERROR are used by
     * UC.startSession(); the others by createCall().
     */
    public enum Outcome {
        /** SETUP, RINGING, IN_CALL. */
        CONNECT,
        /** UCListener.onSessionNotStarted() instead of onSessionStarted(). */
        SESSION_NOT_STARTED,
        /** UCListener.onGenericError(...) instead of onSessionStarted(). */
        GENERIC_ERROR,
        /** createCall throws CallCreationException. */
        CREATION_FAILED,
        /** CallListener.onDialFailed(call, message, ERROR). */
        DIAL_FAILED,
        /** SETUP, NOT_FOUND. */
        NOT_FOUND,
        /** SETUP, RINGING, TIMED_OUT. */
        TIMED_OUT,
        /** SETUP, ERROR. */
        ERROR,
        /** SETUP, RINGING, then CallListener.onCallFailed(call, message, ERROR). */
        CALL_FAILED
    }

    private static Outcome nextOutcome = Outcome.CONNECT;
    private static Phone lastCreated;

    private volatile boolean localAudioEnabled = true;
    private volatile boolean localVideoEnabled = true;
    private volatile Call currentCall;

    public Phone() {
        synchronized (Phone.class) {
            lastCreated = this;
        }
    }

    /**
     * Chooses the outcome of the next call attempt; null means CONNECT.
     */
    public static synchronized void setNextOutcome(Outcome outcome) {
        nextOutcome = (outcome == null) ? Outcome.CONNECT : outcome;
    }

    public static synchronized Outcome getNextOutcome() {
        return nextOutcome;
    }

    /**
     * The phone of the most recently created UC, or null if none was created yet.
     */
    public static synchronized Phone getLastCreated() {
        return lastCreated;
    }

    /**
     * Takes the chosen outcome if it belongs to call creation, leaving session outcomes alone.
     */
    private static synchronized Outcome takeCallOutcome() {
        Outcome outcome = nextOutcome;
        if (outcome == Outcome.SESSION_NOT_STARTED || outcome == Outcome.GENERIC_ERROR) {
            return Outcome.CONNECT;
        }
        nextOutcome = Outcome.CONNECT;
        return outcome;
    }

    public Call createCall(String remoteAddress, boolean audio, boolean video, CallListener listener)
            throws CallCreationException {
        Outcome outcome = takeCallOutcome();
        if (outcome == Outcome.CREATION_FAILED) {
            throw new CallCreationException("Could not create a call to " + remoteAddress);
        }
        Call call = new Call(listener);
        currentCall = call;
        call.play(outcome);
        return call;
    }

    /**
     * The last call this phone created, or null. A test uses it to reach the call, for example to
     * call {@link Call#remoteEnd()}.
     */
    public Call getCurrentCall() {
        return currentCall;
    }

    public void enableLocalAudio(boolean enable) {
        localAudioEnabled = enable;
    }

    public void enableLocalVideo(boolean enable) {
        localVideoEnabled = enable;
    }

    public boolean isLocalAudioEnabled() {
        return localAudioEnabled;
    }

    public boolean isLocalVideoEnabled() {
        return localVideoEnabled;
    }

    /**
     * Accepted and ignored: no camera is used.
     */
    public void setVideoOrientation(int degrees) {
    }
}
