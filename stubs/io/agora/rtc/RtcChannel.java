/*
 * Stand-in for the RTC SDK's second-channel object (io.agora.rtc.RtcChannel, 3.x API); see
 * RtcEngine. A join answers onJoinChannelSuccess on the channel's handler.
 */
package io.agora.rtc;

import io.agora.rtc.models.ChannelMediaOptions;

public class RtcChannel {
    private final String channelId;
    /** The handler set by setRtcChannelEventHandler; every event of this channel goes to it. */
    public IRtcChannelEventHandler handler;

    RtcChannel(String channelId) {
        this.channelId = channelId;
    }

    public String channelId() {
        return channelId;
    }

    public int setRtcChannelEventHandler(IRtcChannelEventHandler handler) {
        this.handler = handler;
        return 0;
    }

    public int joinChannel(String token, String optionalInfo, int uid, ChannelMediaOptions options) {
        handler.onJoinChannelSuccess(this, uid, 0);
        return 0;
    }
}
