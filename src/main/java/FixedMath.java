/*
 * Keeps numbers as longs scaled by 1000000, so 1.5 is 1500000, and supplies conversion, multiply
 * and divide that rescale by 1000000, text output, and draws from one shared time-seeded Random.
 * Products are formed before rescaling, so operands whose product exceeds Long.MAX_VALUE wrap;
 * only toFixed checks its range.
 */
import java.util.Random;

// Fixed-point helpers with six decimal places
public class FixedMath {

    static Random random = new Random(System.currentTimeMillis());

    private FixedMath() {
    }

    public static long toFixed(long i) {
        // The limit is Long.MAX_VALUE / 1000000 rounded down, the largest value whose scaled form
        // still fits in a long.
        if (i > 9223372036854L) {
            throw new RuntimeException("Integer too large");
        }
        return i * 1000000;
    }

    public static long divFixed(long i, long j) {
        return (i * 1000000) / j;
    }

    public static long fixedToWhole(long l) {
        return l / 1000000L;
    }

    public static long fixedFraction(long l) {
        return l % 1000000L;
    }

    public static long mulFixed(long a, long b) {
        // One division drops the doubled scale: 2000000 * 1500000 / 1000000 = 3000000, i.e. 2.0 *
        // 1.5 = 3.0.
        return (a * b) / 1000000;
    }

    public static long ratioFixed(long num, long den) {
        return (num * 1000000) / den;
    }

    public static long reciprocalFixed(long l) {
        return ratioFixed(1000000L, l);
    }

    public static String formatFixed(long l, int places) {
        String numText = "" + Math.abs(fixedFraction(l));
        while (numText.length() < 6) {
            numText = "0" + numText;
        }
        // The sign is taken from l because the whole part of -0.25 is 0, so -250000 prints as
        // -0.250000.
        numText = (l < 0 ? "-" : "") + Math.abs(fixedToWhole(l)) + "." + numText;
        // Truncates the six fraction digits to places, no rounding; the sign leads the number.
        return numText.substring(0, (int) (numText.length() - (6 - places)));
    }

    public static void writeFixedPadded(long value, char textBuffer[],
            int size, boolean leadZeros) {
        String text = Long.toString(fixedToWhole(value));
        int textLen = text.length();
        int padLen = size - textLen;
        if (leadZeros) {
            for (int i = 0; i < padLen; i++) {
                textBuffer[i] = '0';
            }
        } else {
            for (int i = 0; i < padLen; i++) {
                textBuffer[i] = ' ';
            }
        }
        text.getChars(0, textLen, textBuffer, padLen);
    }

    static int nextRandomInt() {
        return random.nextInt();
    }

    static int randomRange(int mod) {
        if (mod < 1) {
            mod = 1;
        }
        // The remainder lies in (-mod, mod), so abs plus one gives 1..mod; a mod below 1 becomes
        // 1, which always returns 1.
        int val = Math.abs(nextRandomInt() % mod);
        return val + 1;
    }

    static long nextFloat() {
        long x = nextRandomInt();
        System.out.println("In nextFloat: x = " +  x);
        // Computed in long, y runs 0..4294967295 as x runs over the int range, so the ratio is a
        // fraction from 0 to 1000000, that is 0.0 to 1.0.
        long y = x + 1 + Integer.MAX_VALUE;
        System.out.println("In nextFloat: y = " + y);
        long ret = ratioFixed(y, 4294967295L);
        System.out.println("In nextFloat: ret = " + ret);
        return ret;
    }

    // splits a line into words separated by runs of spaces
    static String[] splitWords(String line) {

        line = line.trim();

        int count = 1;
        int len = line.length();
        boolean inSpaces = false;
        for (int i = 0; i < len; i++) {
            if (line.charAt(i) == ' ') {
                if (!inSpaces) {
                    count++;
                    inSpaces = true;
                }
            } else {
                inSpaces = false;
            }
        }

        String[] ret = new String[count];
        count = 0;
        int start = 0;
        inSpaces = false;
        for (int i = 0; i < len; i++) {
            if (line.charAt(i) == ' ') {
                if (!inSpaces) {
                    ret[count++] = line.substring(start, i);
                    start = i + 1;
                    inSpaces = true;
                } else {
                    // Extra spaces in a run push start past themselves, so "a  b" splits into "a"
                    // and "b"; an empty line yields one empty word.
                    start++;
                }
            } else {
                inSpaces = false;
            }
        }
        ret[count] = line.substring(start, len);

        return ret;
    }
}
