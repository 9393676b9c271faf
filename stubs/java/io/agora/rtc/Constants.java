/* Stand-in for Agora's Constants (the RTC SDK is native only, signalling is not served), written from the callers. */
package io.agora.rtc;

public class Constants {
    /** The only channel profile used; the stand-in engine treats every channel as a call. */
    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
}
