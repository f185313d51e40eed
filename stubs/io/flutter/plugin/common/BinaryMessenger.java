// Stand-in of Flutter's BinaryMessenger (the real library is not here); messages are decoded
// objects rather than bytes (see DartExecutor).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, Object message);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
