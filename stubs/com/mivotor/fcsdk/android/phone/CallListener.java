/* Stand-in for the calling SDK's CallListener: a plain local replacement, not the real library. */
package com.mivotor.fcsdk.android.phone;

/**
 * Told about a call's progress. The stand-in Call posts these on the main looper.
 */
public interface CallListener {

    void onMediaChangeRequested(Call call, boolean isInboundAudioEnabled, boolean isInboundVideoEnabled);

    void onRemoteDisplayNameChanged(Call call, String displayName);

    void onRemoteMediaStream(Call call);

    void onRemoteHeld(Call call);

    void onRemoteUnheld(Call call);

    void onStatusChanged(Call call, CallStatus callStatus);

    void onStatusChanged(Call call, CallStatusInfo callStatusInfo);

    void onCallFailed(Call call, String message, CallStatus callStatus);

    void onDialFailed(Call call, String message, CallStatus callStatus);

    void onInboundQualityChanged(Call call, int quality);
}
