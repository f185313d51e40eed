/*
 * Reads the bundled "cacert.pem" asset fully into a byte array on the first call and keeps it in a
 * static volatile field, so later calls return that same array without opening the asset again.
 * Concurrent first calls may each read the asset, and the last one to finish stores its array.
 */
package vn.lanriza.softether.util;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The bundled CA trust roots, shipped as the "cacert.pem" asset and
 * cached after the first read.
 */
public final class CaBundle {
    public static final CaBundle INSTANCE = new CaBundle();
    /**
     * Stays null until a read completes, so a failed read leaves it null and the next call tries
     * again.
     */
    public static volatile byte[] cachedPem;

    public final byte[] pem(Context context) throws IOException {
        Intrinsics.checkNotNullParameter(context, "context");
        byte[] pem = cachedPem;
        if (pem == null) {
            InputStream input = context.getAssets().open("cacert.pem");
            Throwable failure = null;

            try {
                Intrinsics.checkNotNull(input);
                // The initial capacity is at least 8 KiB, because available() is only an estimate
                // and may be 0.
                ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(8 * 1024, input.available()));
                byte[] buffer = new byte[8 * 1024];

                // read returns -1 at end of stream, which ends the loop; a 0-byte read just writes
                // nothing.
                for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                    out.write(buffer, 0, read);
                }

                pem = out.toByteArray();
                Intrinsics.checkNotNullExpressionValue(pem, "toByteArray(...)");
            } catch (Throwable e) {
                failure = e;
                throw e;
            } finally {
                // Closes the stream on every path; if the read threw, a failure from close is
                // attached to that exception as suppressed.
                CloseableKt.closeFinally(input, failure);
            }
            cachedPem = pem;
            return pem;
        }
        return pem;
    }
}
