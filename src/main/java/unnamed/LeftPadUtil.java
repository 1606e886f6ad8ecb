/*
 * Right-aligns text by putting spaces in front until it reaches the requested length. Input that
 * is already that long or longer comes back unchanged.
 */
package unnamed;

public class LeftPadUtil
{
    public static String padLeft(String input, int length)
    {
        String output;
        int inputLength;
        int totalPads;
        output = "";
        
        inputLength = input.length();
        
        if(inputLength >= length)
        {
            return input;
        }
        
        // Example: "42" with length 5 gives three spaces followed by "42".
        totalPads = length - inputLength;
        
        for(int i = 0; i < totalPads; i ++)
        {
            output += " ";
        }
        
        output += input;
        
        return output;
    }
}
