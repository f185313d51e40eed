package vn.lanriza.softether.util;

import H1.j_2;

import T1.h_2;

import X1.a_2;

import Z1.g_2;

import a2.b_2;
import a2.c_2;
import a2.l_2;
import a2.m_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Client product and OS identity fields.
public final class ClientNodeInfo {
    public static final ClientNodeInfo INSTANCE = new ClientNodeInfo();

    public final String deviceFamily(boolean isTv, int smallestScreenWidthDp) {
        if (isTv) {
            return "TV";
        }

        // TV wins over screen size; a smallest width of 600dp or more counts as a tablet.
        return smallestScreenWidthDp >= 600 ? "Tablet" : "Phone";
    }

    // The OS identity string, e.g. "Version 15 (Build UP1A.231005.007)".
    public final String osProductId(String release, String buildId) {
        h_2.e(release, "release");
        h_2.e(buildId, "buildId");
        return "Version " + release + " (Build " + buildId + ")";
    }

    /**
     * Maps a dotted numeric version to a single number:
     * major * 100 + minor * 10 + patch. Malformed input, more than three
     * parts or a part of 100 or more maps to 0.
     */
    public final int productVersionNumber(String version) {
        // Null or empty input maps to 0.
        if (version == null || version.length() == 0) {
            return 0;
        } else {
            String[] delimiters = new String[]{"."};
            String delimiter = delimiters[0];
            List parts;

            if (delimiter.length() == 0) {
                List delimiterList = Arrays.asList(delimiters);
                h_2.d(delimiterList, "asList(...)");
                c_2 ranges = new c_2(version, new l_2(1, delimiterList));

                ArrayList pieces = new ArrayList<>(j_2.a0(new g_2(ranges)));
                parts = pieces;

                b_2 rangeIterator = new b_2(ranges);

                while (rangeIterator.hasNext()) {
                    a_2 range = (X1.c_2) rangeIterator.next();

                    h_2.e(range, "range");

                    pieces.add(version.subSequence(range.g, range.h + 1).toString());
                }
            } else {
                parts = m_2.g0(version, delimiter);
            }

            // More than three parts maps to 0. Missing parts stay 0, so "5.1" gives 510.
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

                        // ':' follows '9', so only ASCII digits pass; signs, spaces and other
                        // digits map to 0.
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

                    // Each part must be 0-99.
                    if (value >= 100) {
                        return 0;
                    }

                    numbers[index] = value;
                    index++;
                }

                // E.g. "1.2.3" gives 1 * 100 + 2 * 10 + 3 = 123.
                return numbers[0] * 100 + numbers[1] * 10 + numbers[2];
            } else {
                return 0;
            }
        }
    }
}
