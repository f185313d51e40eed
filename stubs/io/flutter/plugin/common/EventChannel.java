// Stand-in of Flutter's EventChannel (the real library is not here): "listen" and "cancel" calls
// reach the StreamHandler, and each event goes back to Dart as a success envelope.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Unlike Flutter's EventChannel, whose EventSink also has error and endOfStream, this sink can
 * only send success events, each as a one-element list rather than encoded bytes.
 */
public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        AtomicReference<EventSink> activeSink = new AtomicReference<>(null);
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                EventSink sink = new EventSink() {
                    @Override
                    public void success(Object event) {
                        if (activeSink.get() == this) {
                            messenger.send(name, Collections.singletonList(event));
                        }
                    }
                };
                if (activeSink.getAndSet(sink) != null) {
                    handler.onCancel(null);
                }
                try {
                    handler.onListen(call.arguments, sink);
                    reply.reply(Collections.singletonList(null));
                } catch (RuntimeException e) {
                    activeSink.set(null);
                    reply.reply(Arrays.asList("error", e.getMessage(), null));
                }
            } else if ("cancel".equals(call.method)) {
                if (activeSink.getAndSet(null) != null) {
                    handler.onCancel(call.arguments);
                    reply.reply(Collections.singletonList(null));
                } else {
                    reply.reply(Arrays.asList("error", "No active stream to cancel", null));
                }
            } else {
                reply.reply(null);
            }
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }
}
