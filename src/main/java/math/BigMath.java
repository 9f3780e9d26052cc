/*
 * Holds big-number constants and an integer division helper that takes a caller-chosen rounding
 * mode.
 */
package math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public abstract class BigMath {
    static final BigInteger INITIAL_HASH = new BigInteger("16a09e667f3bcc908b2fb1366ea957d3e3adec17512775099da2f590b0667322a", 16);
    private static final double LN_10 = Math.log(10.0d);
    private static final double LN_2 = Math.log(2.0d);

    public static BigInteger divideRounded(BigInteger a, BigInteger b, RoundingMode rounding) {
        // Scale 0 makes the quotient a whole number, so toBigIntegerExact cannot fail: 7/2 gives 4
        // with HALF_UP and 3 with DOWN. A zero divisor, or UNNECESSARY with a remainder, throws
        // ArithmeticException.
        return new BigDecimal(a).divide(new BigDecimal(b), 0, rounding).toBigIntegerExact();
    }
}
