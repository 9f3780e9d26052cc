package com.belmeno.mgpa.reflectinterface;

/**
 * The game's receiver of the network-diagnosis library's messages.
 */
public interface ITransceiverCallback {
    int notifySystemInfo(String content);
}
