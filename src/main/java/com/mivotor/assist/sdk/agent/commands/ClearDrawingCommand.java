/*
 * Clears the annotations drawn for one topic. execute logs the request and posts the overlay call
 * to the main thread, passing the id of the topic the message arrived on.
 */
package com.mivotor.assist.sdk.agent.commands;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;

public final class ClearDrawingCommand implements Command {

    private static final String TAG = ClearDrawingCommand.class.getSimpleName();

    private AssistAnnotationOverlay annotationOverlay;

    public ClearDrawingCommand(AssistAnnotationOverlay annotationOverlay) {
        this.annotationOverlay = annotationOverlay;
    }

    @Override
    public void execute(byte[] command, AEDParticipant source, final AEDTopic topic) {
        Log.i(TAG, "Executing agent cleared drawing command...");

        // The overlay is only touched inside the posted runnable, so that call runs on the main
        // thread whichever thread delivered the message.
        Handler drawHandler = new Handler(Looper.getMainLooper());
        drawHandler.post(new Runnable() {
            @Override
            public void run() {
                // topic is declared final in the signature so that this anonymous runnable can
                // capture it.
                annotationOverlay.clearAnnotationForTopic(topic.getId());
            }
        });
    }

}
