package math;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.math.RoundingMode;

import org.junit.Test;

public class BigMathTest {

    @Test
    public void dividesWithTheGivenRounding() {
        BigInteger seven = BigInteger.valueOf(7);
        BigInteger two = BigInteger.valueOf(2);
        assertEquals(BigInteger.valueOf(4), BigMath.divideRounded(seven, two, RoundingMode.HALF_UP));
        assertEquals(BigInteger.valueOf(3), BigMath.divideRounded(seven, two, RoundingMode.HALF_DOWN));
        assertEquals(BigInteger.valueOf(-4), BigMath.divideRounded(seven.negate(), two, RoundingMode.FLOOR));
    }

    @Test(expected = ArithmeticException.class)
    public void anInexactQuotientFailsUnderUnnecessary() {
        BigMath.divideRounded(BigInteger.valueOf(7), BigInteger.valueOf(2), RoundingMode.UNNECESSARY);
    }
}
