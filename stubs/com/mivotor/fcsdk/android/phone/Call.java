/* Stand-in for the calling SDK's Call: a plain local replacement, not the real library. */
package com.mivotor.fcsdk.android.phone;

import android.os.Handler;
import android.os.Looper;

/**
 * A call with nobody on the other end. Its status changes are posted one by one on the main
 * looper, as a real call's would arrive later: SETUP, RINGING, IN_CALL, or the failure chosen with
 * {@link Phone#setNextOutcome(Phone.Outcome)}.
 *
 * Once the call has ended or failed nothing more is reported. A local end() reports nothing;
 * remoteEnd() plays the other side hanging up and reports ENDED.
 */
public class Call {
    private final CallListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile CallStatus status = CallStatus.UNINITIALIZED;
    private volatile boolean over;
    private VideoSurface videoView;

    Call(CallListener listener) {
        this.listener = listener;
    }

    void play(Phone.Outcome outcome) {
        switch (outcome) {
            case DIAL_FAILED:
                postFailure(true);
                break;
            case NOT_FOUND:
                postStatus(CallStatus.SETUP);
                postStatus(CallStatus.NOT_FOUND);
                break;
            case ERROR:
                postStatus(CallStatus.SETUP);
                postStatus(CallStatus.ERROR);
                break;
            case TIMED_OUT:
                postStatus(CallStatus.SETUP);
                postStatus(CallStatus.RINGING);
                postStatus(CallStatus.TIMED_OUT);
                break;
            case CALL_FAILED:
                postStatus(CallStatus.SETUP);
                postStatus(CallStatus.RINGING);
                postFailure(false);
                break;
            default:
                postStatus(CallStatus.SETUP);
                postStatus(CallStatus.RINGING);
                postStatus(CallStatus.IN_CALL);
        }
    }

    private void postStatus(final CallStatus next) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (over) {
                    return;
                }
                status = next;
                if (next == CallStatus.ENDED || next == CallStatus.ERROR
                        || next == CallStatus.NOT_FOUND || next == CallStatus.TIMED_OUT) {
                    over = true;
                }
                listener.onStatusChanged(Call.this, next);
            }
        });
    }

    private void postFailure(final boolean dialFailed) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (over) {
                    return;
                }
                over = true;
                status = CallStatus.ERROR;
                if (dialFailed) {
                    listener.onDialFailed(Call.this, "Dial failed", CallStatus.ERROR);
                } else {
                    listener.onCallFailed(Call.this, "Call failed", CallStatus.ERROR);
                }
            }
        });
    }

    /**
     * The other side hangs up: ENDED is posted to the listener on the main looper. Does nothing
     * if the call has already ended or failed by then.
     */
    public void remoteEnd() {
        postStatus(CallStatus.ENDED);
    }

    /**
     * Ends the call from this side. The status becomes ENDED at once and the listener is not told.
     */
    public void end() {
        over = true;
        status = CallStatus.ENDED;
    }

    public CallStatus getCallStatus() {
        return status;
    }

    /**
     * Stored only; the stand-in draws no remote video. Null is accepted.
     */
    public void setVideoView(VideoSurface videoSurface) {
        this.videoView = videoSurface;
    }
}
