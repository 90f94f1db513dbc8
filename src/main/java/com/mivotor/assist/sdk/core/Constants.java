package com.mivotor.assist.sdk.core;

public final class Constants {

    /**
     * Size screenshots are scaled to before being sent to the agent.
     */
    public final static float SCREENSHOT_TRANSMISSION_WIDTH = 640f;
    /**
     * Equal to the width, so screenshots are bounded by a 640 by 640 box.
     */
    public final static float SCREENSHOT_TRANSMISSION_HEIGHT = 640f;

    /**
     * When sent via an Android Handler it indicates that a new screenshot should
     * be sent to the agent.
     */
    public final static int FORCE_SEND_SCREENSHOT_EVENT = 102;

    /**
     * Holds constants only and cannot be instantiated.
     */
    private Constants() {
    }
}
