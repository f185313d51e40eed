// Stand-in of the Flutter embedding's DartExecutor (the real library is not here). Messages are
// passed as decoded objects instead of codec bytes: a MethodCall to the platform, and a reply or
// event envelope back (a one-element list for success, [code, message, details] for an error,
// null for "not implemented"). toDart plays the Dart side's receiver of platform messages.
package io.flutter.embedding.engine.dart;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    public volatile BiConsumer<String, Object> toDart;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, Object message) {
        BiConsumer<String, Object> receiver = toDart;
        if (receiver != null) {
            receiver.accept(channel, message);
        }
    }

    /** A message from Dart: to the channel's handler, or answered empty when none is set. */
    public void handleMessageFromDart(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
            return;
        }
        AtomicBoolean done = new AtomicBoolean();
        handler.onMessage(message, envelope -> {
            if (done.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted");
            }
            reply.reply(envelope);
        });
    }
}
