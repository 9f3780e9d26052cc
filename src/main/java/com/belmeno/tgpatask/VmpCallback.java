package com.belmeno.tgpatask;

/**
 * The game's callback: results of local tasks, QoS replies and cloud signals reach the game as one
 * JSON string each. An interface, so that a host can proxy its own callback type onto it.
 */
public interface VmpCallback {
    int notifySystemInfo(String content);
}
