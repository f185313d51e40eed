/*
 * Immutable pairing of a channel endpoint with the message handler attached to it; the constructor
 * takes the endpoint first.
 */
package app.flutter.bridge;

import messaging.ChannelEndpoint;

public final class ChannelHandlerPair {
    public final MessageHandler handler;
    public final ChannelEndpoint messenger;

    public ChannelHandlerPair(ChannelEndpoint channelEndpoint, MessageHandler messageHandler) {
        this.messenger = channelEndpoint;
        this.handler = messageHandler;
    }
}
