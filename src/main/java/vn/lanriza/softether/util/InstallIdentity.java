/*
 * Supplies a per-install identifier stored as a UUID string in a file under a caller-given
 * directory, and a SHA-1 digest of it. installId returns the static cache if it is set; otherwise
 * it reads the file, or generates and writes an upper-case random UUID. The cache is set only when
 * writing or closing the new file fails, so a stored or freshly written id is returned uncached
 * and read from the file on later calls. uniqueId(File) chains installId into the 20-byte digest.
 */
package vn.lanriza.softether.util;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public final class InstallIdentity {
    public static final InstallIdentity INSTANCE = new InstallIdentity();
    public static final String FILE_NAME = "raldatia_install_id";
    public static volatile String cachedInstallId;

    public final String installId(File dir) {
        Intrinsics.checkNotNullParameter(dir, "dir");

        String cachedInstallId = InstallIdentity.cachedInstallId;

        if (cachedInstallId != null) {
            return cachedInstallId;
        } else {
            File file = new File(dir, FILE_NAME);

            try {
                if (file.isFile()) {
                    // Trimming drops surrounding whitespace such as a trailing newline.
                    String stored = StringsKt.trim(FilesKt.readText(file, Charsets.UTF_8)).toString();

                    boolean valid = false;

                    try {
                        // Comparing against the parsed value's own string rejects loose forms:
                        // "1-2-3-4-5" parses but prints as "00000001-0002-0003-0004-000000000005".
                        // Case is ignored, so a lower-case stored id is returned as it is.
                        valid = UUID.fromString(stored).toString().equalsIgnoreCase(stored);
                    } catch (IllegalArgumentException ignored) {
                    }

                    if (valid) {
                        return stored;
                    }
                }
            } catch (Exception ignored) {
            }

            String generated = UUID.randomUUID().toString();
            Intrinsics.checkNotNullExpressionValue(generated, "toString(...)");

            // Locale.ROOT keeps the upper-casing the same under every default locale.
            String fresh = generated.toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(fresh, "toUpperCase(...)");

            FileOutputStream stream;
            try {
                // The mkdirs result is ignored; if the file still cannot be opened, the new id
                // lives only in the cache for this process.
                dir.mkdirs();
                stream = new FileOutputStream(file);
            } catch (Exception e) {
                InstallIdentity.cachedInstallId = fresh;
                return fresh;
            }

            try {
                stream.write(fresh.getBytes(Charsets.UTF_8));
            } catch (Throwable writeError) {
                try {
                    // Closes the stream and rethrows the write error, which the catch below turns
                    // into a cached return; an Error is not caught and propagates.
                    CloseableKt.closeFinally(stream, writeError);
                    throw writeError;
                } catch (Exception e) {
                    InstallIdentity.cachedInstallId = fresh;
                    return fresh;
                }
            }

            try {
                // After a successful close the new id is returned without caching.
                stream.close();
                return fresh;
            } catch (Exception ignored) {
            }

            InstallIdentity.cachedInstallId = fresh;

            return fresh;
        }
    }

    public final byte[] uniqueId(String installId) throws NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(installId, "installId");
        // Hashes the exact UTF-8 bytes, so ids differing only in letter case give different
        // 20-byte digests.
        return MessageDigest.getInstance("SHA-1").digest(installId.getBytes(Charsets.UTF_8));
    }

    public final byte[] uniqueId(File dir) throws NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(dir, "dir");

        return uniqueId(installId(dir));
    }
}
