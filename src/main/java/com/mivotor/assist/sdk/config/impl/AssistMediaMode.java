package com.mivotor.assist.sdk.config.impl;

/**
 * Represents the modes that the media can be when in a support session
 */
public enum AssistMediaMode {
    /**
     * Both parties in the media connection can share audio and video
     */
    TWO_WAY_VOICE_AND_VIDEO,
    /**
     * Documented only by its name: voice both ways, video from the agent side.
     */
    TWO_WAY_VOICE_AGENT_VIDEO,
    /**
     * Both parties in the media connection can only share audio
     */
    TWO_WAY_VOICE_ONLY
}
