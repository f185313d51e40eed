/*
 * Sends the single reply to one platform message, identified by replyId, back through FlutterJNI.
 */
package app.flutter.bridge;

import io.flutter.embedding.engine.FlutterJNI;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import messaging.ReplyCallback;

public final class PlatformReply implements ReplyCallback {
    public final AtomicBoolean replied = new AtomicBoolean(false);
    public final FlutterJNI jni;
    public final int replyId;

    public PlatformReply(FlutterJNI flutterJNI, int i) {
        this.jni = flutterJNI;
        this.replyId = i;
    }

    @Override // messaging.ReplyCallback
    public final void reply(ByteBuffer byteBuffer) {
        // getAndSet is atomic, so only the first reply goes through even if callers race, and
        // every later one throws.
        if (this.replied.getAndSet(true)) {
            throw new IllegalStateException("Reply already submitted");
        }
        // A null buffer is sent as an empty response instead of a zero-length buffer.
        if (byteBuffer == null) {
            this.jni.invokePlatformMessageEmptyResponseCallback(this.replyId);
        } else {
            // The buffer's position is passed as the reply size, so the caller must leave the
            // position at the end of the written data, not flip the buffer.
            this.jni.invokePlatformMessageResponseCallback(this.replyId, byteBuffer, byteBuffer.position());
        }
    }
}
