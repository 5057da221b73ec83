package com.dorsaren.sdk.events;

/**
 * Events of the sdk for the application. Peer events come from the core; segment events come from
 * the proxy as the player's requests are answered.
 */
public interface TeleportEvents {

    void onPeerConnected(String peerId);

    void onPeerDisconnected(String peerId);

    /**
     * @param fromPeers true when the bytes came through the engine, false for the CDN
     */
    void onSegmentLoaded(String segmentUrl, long size, boolean fromPeers);
}
