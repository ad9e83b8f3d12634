/* Stand-in for the RTC SDK's channel join options (3.x API); see io.agora.rtc.RtcEngine. */
package io.agora.rtc.models;

public class ChannelMediaOptions {
    public boolean autoSubscribeAudio = true;
    public boolean autoSubscribeVideo = true;
}
