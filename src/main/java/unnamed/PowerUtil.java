/*
 * Raises number to exponent as exp(log(number) × exponent), so a negative number gives NaN.
 */
package unnamed;

public class PowerUtil
{
    public static double power(double number, double exponent)
    {
        number = Math.exp(Math.log(number) * exponent);
    
        return number;
    }
}
