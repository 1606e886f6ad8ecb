/*
 * Computes the binomial probability C(trials, successes) · p^successes · (1−p)^(trials−successes),
 * using exact BigInteger factorials for the coefficient.
 */
package unnamed;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public class BinomialProbability {
    public static double binomialProbability(int successes, int trials, double probability) {
        BigInteger trialsFactorial = factorial(trials);
        BigInteger denominator = factorial(successes).multiply(factorial(trials - successes));
        BigDecimal probabilityTerm = BigDecimal.valueOf(Math.pow(probability, successes) * Math.pow(1.0d - probability, trials - successes));
        BigDecimal numerator = new BigDecimal(trialsFactorial);
        // The coefficient is divided to 40 decimal places with HALF_UP before scaling; e.g. 2
        // successes in 4 trials at p=0.5 gives 24/4 = 6, times 0.0625, so 0.375.
        return numerator.divide(new BigDecimal(denominator), 40, RoundingMode.HALF_UP).multiply(probabilityTerm).doubleValue();
    }

    /**
     * Returns 1 for any n of 1 or less, so 0! is 1.
     */
    private static BigInteger factorial(int n) {
        BigInteger result = BigInteger.ONE;
        while (n > 1) {
            result = result.multiply(BigInteger.valueOf(n));
            n--;
        }
        return result;
    }
}
