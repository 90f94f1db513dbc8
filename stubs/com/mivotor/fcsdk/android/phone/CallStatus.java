/* Stand-in for the calling SDK's CallStatus: a plain local replacement, not the real library. */
package com.mivotor.fcsdk.android.phone;

/**
 * The states a call reports through {@link CallListener#onStatusChanged(Call, CallStatus)}.
 */
public enum CallStatus {
    UNINITIALIZED,
    SETUP,
    ALERTING,
    RINGING,
    MEDIA_PENDING,
    IN_CALL,
    BUSY,
    NOT_FOUND,
    TIMED_OUT,
    NO_MB_CAPACITY,
    REQUEST_TERMINATED,
    TEMPORARILY_UNAVAILABLE,
    MEDIA_UNAVAILABLE,
    ERROR,
    ENDED
}
