package solnotra.zpe.core;

/**
 * The core of ZPE: its version and its output.
 */
public class ZPECore
{

	/**
	 * The build number of this version, 1.14.2.
	 */
	private static final int BUILD_VERSION = 1;

	public static int getBuildVersion()
	{
		return BUILD_VERSION;
	}

	public static void print(String message)
	{
		System.out.println(message);
	}

	public static void log(String message)
	{
		// Log messages go to standard error, kept apart from printed output on standard out.
		System.err.println(message);
	}

}
