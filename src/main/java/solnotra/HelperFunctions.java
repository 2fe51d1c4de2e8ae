/*
 * Parses trimmed text into a double or int, and checks whether the os.name property starts with
 * windows.
 */
package solnotra;

/**
 * General helper functions.
 */
public class HelperFunctions
{

	public static double stringToDouble(String text)
	{
		return Double.parseDouble(text.trim());
	}

	public static int stringToInteger(String text)
	{
		return Integer.parseInt(text.trim());
	}

	public static boolean isWindows()
	{
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

}
