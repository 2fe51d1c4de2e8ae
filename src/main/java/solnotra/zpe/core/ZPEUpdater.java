package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.channels.ReadableByteChannel;

/**
 * The updater for ZPE.
 *
 */
public class ZPEUpdater
{

	/**
	 * The private constructor
	 */
	private ZPEUpdater()
	{
		
	}
	
	/**
	 * Created lazily by getInstance, which is synchronized so concurrent first calls still share
	 * one updater.
	 */
	private static ZPEUpdater instance;
	
	/**
	 * Gets the singleton instance of the ZPEUpdater.
	 * @return the single ZPEUpdater instance
	 */
	public static synchronized ZPEUpdater getInstance()
	{
		if(instance == null)
		{
			instance = new ZPEUpdater();
		}
		return instance;
	}
	
	/**
	 * These fields hold the result of the most recent checkForUpdate call and are read back
	 * through the getters.
	 */
	private boolean updateAvailable = false;
	private String updateVersionNumber = "";
	private String updateVersionNumberMajor = "";
	private String updateVersionNumberMinor = "";
	private String updateVersionNumberBuild = "";
	private String updateVersionName = "";

	/**
	 * Check for a ZPE update and see how it compares to the current ZPE version.
	 *
	 * @param nightly whether to check for a nightly (development) build.
	 */
	public void checkForUpdate(boolean nightly)
	{
		try
		{
			// Cleared first so a check that fails part way never reports an update left over from
			// an earlier check.
			updateAvailable = false;
			ZPEType out;

			if (nightly)
			{
				String path = ZPEInstance.UPDATE_PATH + "&nightly=true";

				out = ZPEHelperFunctions.urlToJson(path);
			}
			else
			{
				out = ZPEHelperFunctions.urlToJson(ZPEInstance.UPDATE_PATH);
			}

			if (out instanceof ZPEMap)
			{
				// Without a "number" key the fields keep their values from the previous check, and
				// the comparison below still runs on them.
				if (((ZPEMap) out).containsKey(new ZPEString("number")))
				{
					ZPEMap results = (ZPEMap) out;

					updateVersionNumber = results.get(new ZPEString("number")).toString();
					updateVersionNumberMajor = results.get(new ZPEString("major_version")).toString();
					updateVersionNumberMinor = results.get(new ZPEString("minor_version")).toString();
					updateVersionNumberBuild = results.get(new ZPEString("build_version")).toString();
					updateVersionName = results.get(new ZPEString("name")).toString();
				}
			}
			else
			{
				updateAvailable = false;
				return;
			}

			// The major version is compared as a number, not as text, so "1.15" counts as newer
			// than "1.14".
			double newMajorVersion = HelperFunctions.stringToDouble(updateVersionNumberMajor);
			int newMinorVersion = HelperFunctions.stringToInteger(updateVersionNumberMinor);
			int newBuildVersion = HelperFunctions.stringToInteger(updateVersionNumberBuild);

			double currentMajorVersion = HelperFunctions.stringToDouble("1.14");
			int currentMinorVersion = HelperFunctions.stringToInteger("2");
			int currentBuildVersion = ZPECore.getBuildVersion();

			// Major, then minor, then build: a lower field only decides when every higher field is
			// equal.
			if (newMajorVersion > currentMajorVersion)
			{
				updateAvailable = true;
			}
			else if (newMajorVersion == currentMajorVersion)
			{
				if (newMinorVersion > currentMinorVersion)
				{
					updateAvailable = true;
				}
				else if (newMinorVersion == currentMinorVersion)
				{
					if (newBuildVersion > currentBuildVersion)
					{
						updateAvailable = true;
					}
				}
			}

		}
		catch (Exception e)
		{
			// Any failure while fetching, reading or comparing leaves no update reported.
			updateAvailable = false;
		}

	}

	/**
	 * Runs the update.
	 *
	 * @param nightly if true, then updates via the nightly build instead of the current release
	 * @return true if it succeeded, false if not
	 * @throws Exception if there is an issue
	 */
	public boolean runUpdate(boolean nightly) throws Exception
	{
		String pack = nightly ? "zpe_nightly.jar" : "zpe_latest.jar";

		// URL decoding turns escapes such as "%20" into spaces, so "My%20Apps/zpe.jar" becomes "My
		// Apps/zpe.jar".
		String path = URLDecoder.decode(ZPEInstance.EXECUTABLE_PATH + "/zpe.jar", "UTF-8");

		// The fetch is opened before the file, so if the fetch throws, the existing zpe.jar is not
		// truncated.
		try (ReadableByteChannel rbc = ZULEPackageManager.zuleFetch(pack); FileOutputStream fos = new FileOutputStream(path))
		{
			// Long.MAX_VALUE sets no upper limit on how many bytes are copied.
			fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
		}
		ZPECore.print("Update moved to " + path);
		return true;
	}

	/**
	 * Whether an update is available
	 *
	 * @return true if available, false if not
	 */
	public boolean isUpdateAvailable()
	{
		return updateAvailable;
	}

	/**
	 * Gets the name of the update
	 *
	 * @return the update's name
	 */
	public String getUpdateVersionName()
	{
		return updateVersionName;
	}

	/**
	 * Gets the number of the update.
	 *
	 * @return the update's version number
	 */
	public String getUpdateVersionNumber()
	{
		return updateVersionNumber;
	}

}
