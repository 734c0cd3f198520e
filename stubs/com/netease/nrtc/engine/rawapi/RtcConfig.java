// Stand-in for the voice/video SDK's engine configuration, which no registry serves: the fields
// that the bridge fills.
package com.netease.nrtc.engine.rawapi;

import java.util.List;

public class RtcConfig {
    public List<List<String>> turn;
    public List<String> proxy;
    public long channel;
    public byte[] encryptToken;
    public int encrypt_type;
    public int userType;
    public int peerUserType;
}
