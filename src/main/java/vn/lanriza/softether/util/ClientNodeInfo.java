/*
 * Derives client identity values: a device class label from a TV flag and the smallest screen
 * width, an OS description string, and a packed product version number. The three methods are
 * independent pure functions with no shared state.
 */
package vn.lanriza.softether.util;

import kotlin.jvm.internal.Intrinsics;

import kotlin.sequences.Sequence;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Client product and OS identity fields.
public final class ClientNodeInfo {
    public static final ClientNodeInfo INSTANCE = new ClientNodeInfo();

    /**
     * The TV flag wins regardless of width; otherwise a width of 600 dp or more is "Tablet", e.g.
     * 599 gives "Phone" and 600 gives "Tablet".
     */
    public final String deviceFamily(boolean isTv, int smallestScreenWidthDp) {
        if (isTv) {
            return "TV";
        }

        return smallestScreenWidthDp >= 600 ? "Tablet" : "Phone";
    }

    // The OS identity string, e.g. "Version 15 (Build UP1A.231005.007)".
    public final String osProductId(String release, String buildId) {
        Intrinsics.checkNotNullParameter(release, "release");
        Intrinsics.checkNotNullParameter(buildId, "buildId");
        return "Version " + release + " (Build " + buildId + ")";
    }

    /**
     * Maps a dotted numeric version to a single number:
     * major * 100 + minor * 10 + patch. Malformed input, more than three
     * parts or a part of 100 or more maps to 0.
     */
    public final int productVersionNumber(String version) {
        if (version == null || version.length() == 0) {
            return 0;
        } else {
            String[] delimiters = new String[]{"."};
            String delimiter = delimiters[0];
            List parts;

            if (delimiter.length() == 0) {
                List delimiterList = Arrays.asList(delimiters);
                Intrinsics.checkNotNullExpressionValue(delimiterList, "asList(...)");
                Sequence ranges = StringsKt.splitToSequence(version, delimiters, false, 0);

                ArrayList pieces = new ArrayList<>(10);
                parts = pieces;

                java.util.Iterator rangeIterator = ranges.iterator();

                while (rangeIterator.hasNext()) {
                    String range = (String) rangeIterator.next();

                    Intrinsics.checkNotNullParameter(range, "range");

                    pieces.add(range);
                }
            } else {
                // Splits on every "." and keeps empty pieces, so "1..2" or "1.2." yield an empty
                // part, which the loop below rejects with 0.
                parts = StringsKt.split(version, new String[]{delimiter}, false, 0);
            }

            // Fewer than three parts leave the trailing slots at 0, e.g. "2.5" gives 2*100 + 5*10
            // = 250.
            if (parts.size() <= 3) {
                int[] numbers = new int[3];

                int index = 0;

                for (Object item : parts) {
                    String part = (String) item;

                    if (part.length() == 0) {
                        return 0;
                    }

                    for (int i = 0; i < part.length(); i++) {
                        char c = part.charAt(i);

                        // ':' is the character after '9', so only ASCII digits pass; other Unicode
                        // digits that Character.digit would accept are rejected here.
                        if (c < '0' || c >= ':') {
                            return 0;
                        }
                    }

                    int value = 0;

                    for (int i = 0; i < part.length(); i++) {
                        int digit = Character.digit(part.charAt(i), 10);

                        // A part that does not fit in an int is malformed.
                        if (value > (Integer.MAX_VALUE - digit) / 10) {
                            return 0;
                        }

                        value = value * 10 + digit;
                    }

                    // Each part must be 0 to 99, e.g. "1.100" returns 0.
                    if (value >= 100) {
                        return 0;
                    }

                    numbers[index] = value;
                    index++;
                }

                // Example: "1.2.3" gives 100 + 20 + 3 = 123; "1.12.0" gives 100 + 120 + 0 = 220.
                return numbers[0] * 100 + numbers[1] * 10 + numbers[2];
            } else {
                return 0;
            }
        }
    }
}
