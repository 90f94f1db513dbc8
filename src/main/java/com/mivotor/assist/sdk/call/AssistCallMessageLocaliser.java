/*
 * Turns call failures and statuses into display text from the app's string resources. The
 * constructor fills a map from each handled CallStatus to a resource key name;
 * getLocalisedStringFromCallStatus looks the status up and hands the key to
 * localisedStringFromKey, which resolves it to an id with ResourceHelper and reads the string from
 * the context's resources. AssistCallManager also passes the fixed error keys straight to
 * localisedStringFromKey.
 */
package com.mivotor.assist.sdk.call;

import android.content.Context;
import android.util.Log;

import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.fcsdk.android.phone.CallStatus;

import java.util.HashMap;
import java.util.Map;

public class AssistCallMessageLocaliser {
    private Context context;
    private Map<CallStatus, String> callStatusToLocalisationKey;

    /**
     * Uses AssistCallManager's simple name, so this class's messages log under the manager's tag.
     */
    private static final String TAG = AssistCallManager.class.getSimpleName();

    /**
     * Used directly by AssistCallManager for errors that carry no call status; the ERROR status
     * also maps to this first key.
     */
    protected static final String CSDK_CALL_ERROR_KEY = "csdk_call_error";
    protected static final String CSDK_CALL_SESSION_NOT_STARTED_KEY = "csdk_call_session_not_started";
    protected static final String CSDK_CALL_CREATION_FAILED_KEY = "csdk_call_creation_failed";

    protected static final String CSDK_CALLEE_NOT_FOUND_KEY = "csdk_callee_not_found";
    protected static final String CSDK_CALL_TIMED_OUT_KEY = "csdk_call_timed_out";

    protected static final String CSDK_CALL_UNINITIALIZED_KEY = "csdk_call_uninitialized";
    protected static final String CSDK_CALL_SETUP_KEY ="csdk_call_setup";
    protected static final String CSDK_CALL_ALERTING_KEY = "csdk_call_alerting";
    protected static final String CSDK_CALL_RINGING_KEY = "csdk_call_ringing";
    protected static final String CSDK_MEDIA_PENDING_KEY = "csdk_media_pending";
    protected static final String CSDK_CALL_ACTIVE_KEY = "csdk_call_active";
    protected static final String CSDK_CALLEE_BUSY_KEY = "csdk_callee_busy";
    protected static final String CSDK_NO_MB_CAPACITY_KEY = "csdk_no_mb_capacity";
    protected static final String CSDK_CALL_REQ_TERMINATED_KEY = "csdk_request_terminated";
    protected static final String CSDK_CALLEE_TEMPORARILY_UNAVAIL_KEY = "csdk_callee_temporarily_unavailable";
    protected static final String CSDK_MEDIA_UNAVAILABLE_KEY = "csdk_media_unavailable";
    protected static final String CSDK_CALL_ENDED_KEY = "csdk_call_ended";


    protected AssistCallMessageLocaliser(Context context) {
        this.context = context;
        // The map holds only resource names; the text is looked up each time a message is needed.
        this.callStatusToLocalisationKey = new HashMap<CallStatus, String>();

        // Fifteen statuses are mapped; any other status, or null, has no key.
        this.callStatusToLocalisationKey.put(CallStatus.UNINITIALIZED, CSDK_CALL_UNINITIALIZED_KEY);
        this.callStatusToLocalisationKey.put(CallStatus.SETUP, CSDK_CALL_SETUP_KEY);
        this.callStatusToLocalisationKey.put(CallStatus.ALERTING, CSDK_CALL_ALERTING_KEY);
        this.callStatusToLocalisationKey.put(CallStatus.RINGING, CSDK_CALL_RINGING_KEY);
        this.callStatusToLocalisationKey.put(CallStatus.MEDIA_PENDING, CSDK_MEDIA_PENDING_KEY);
        this.callStatusToLocalisationKey.put(CallStatus.IN_CALL, CSDK_CALL_ACTIVE_KEY);
        this.callStatusToLocalisationKey.put(CallStatus.BUSY, CSDK_CALLEE_BUSY_KEY);
        this.callStatusToLocalisationKey.put(CallStatus.NOT_FOUND, CSDK_CALLEE_NOT_FOUND_KEY);
        this.callStatusToLocalisationKey.put(CallStatus.TIMED_OUT, CSDK_CALL_TIMED_OUT_KEY);
        this.callStatusToLocalisationKey.put(CallStatus.NO_MB_CAPACITY,CSDK_NO_MB_CAPACITY_KEY);

        this.callStatusToLocalisationKey.put(CallStatus.REQUEST_TERMINATED, CSDK_CALL_REQ_TERMINATED_KEY);
        this.callStatusToLocalisationKey.put(CallStatus.TEMPORARILY_UNAVAILABLE, CSDK_CALLEE_TEMPORARILY_UNAVAIL_KEY);
        this.callStatusToLocalisationKey.put(CallStatus.MEDIA_UNAVAILABLE, CSDK_MEDIA_UNAVAILABLE_KEY);

        this.callStatusToLocalisationKey.put(CallStatus.ERROR, CSDK_CALL_ERROR_KEY);
        this.callStatusToLocalisationKey.put(CallStatus.ENDED, CSDK_CALL_ENDED_KEY);
    }

    protected String getLocalisedStringFromCallStatus (CallStatus callStatus) {
        // Returns null after logging when the status has no key, and callers pass that null on as
        // the error message.
        String locKey = this.callStatusToLocalisationKey.get(callStatus);
        if (locKey != null) {
            return localisedStringFromKey(locKey);
        }
        Log.e(TAG, "No localisation key found for callStatus");
        return null;
    }

    protected String localisedStringFromKey(String key){
        // The key names a string resource; ResourceHelper turns the name into the id that
        // getString needs.
        String localisedStr = context.getResources().getString(ResourceHelper.getStringId(context, key));
        if (localisedStr == null) {
            Log.e(TAG, "No localised string for localisation key " + key);
        }
        return localisedStr;
    }

}
