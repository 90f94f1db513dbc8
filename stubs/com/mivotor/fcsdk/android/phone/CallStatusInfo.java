/* Stand-in for the calling SDK's CallStatusInfo: a plain local replacement, not the real library. */
package com.mivotor.fcsdk.android.phone;

/**
 * Only named as a parameter type by the callers; the stand-in Call never sends one.
 */
public class CallStatusInfo {
}
