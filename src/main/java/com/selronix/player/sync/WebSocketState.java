/*
 * Lists four connection states, whose ordinals run from DISCONNECTED to RECONNECTING.
 */
package com.selronix.player.sync;

public enum WebSocketState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING
}
