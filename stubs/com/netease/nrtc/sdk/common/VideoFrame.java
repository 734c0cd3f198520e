// Stand-in for the voice/video SDK's class of this name, which no registry serves: nothing reads it.
package com.netease.nrtc.sdk.common;

public class VideoFrame {
}
