package solnotra.zpe.core;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Where this ZPE instance runs from and where it looks for updates.
 */
public class ZPEInstance
{

	/**
	 * The URL of the update service, with the current version as its query.
	 */
	public static String UPDATE_PATH = System.getProperty("zpe.update.url", "http://localhost:8000/update?version=1.14.2");

	/**
	 * The folder of the running jar, URL-encoded.
	 */
	public static String EXECUTABLE_PATH = new File(getExecutablePath()).getParent();

	public static String getInstallPath()
	{
		// The zpe.install.path property overrides the default, a zpe folder in the user's home.
		return System.getProperty("zpe.install.path", System.getProperty("user.home") + "/zpe");
	}

	/**
	 * @return the URL-encoded path of the running code: its jar or its classes folder
	 */
	public static String getExecutablePath()
	{
		return ZPEInstance.class.getProtectionDomain().getCodeSource().getLocation().getPath();
	}

	/**
	 * @return the path of the running jar, or "" when not run from a jar
	 */
	public static String getJarExecPath()
	{
		// The location path is URL-encoded, e.g. a space is %20. Decoding it gives a usable file
		// path.
		String path = URLDecoder.decode(getExecutablePath(), StandardCharsets.UTF_8);
		// A classes folder, or any path not ending in .jar, gives "".
		return path.endsWith(".jar") ? path : "";
	}

}
