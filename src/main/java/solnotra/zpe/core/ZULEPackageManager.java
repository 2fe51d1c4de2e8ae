/*
 * Opens a readable channel on one named package file, fetched from the package repository whose
 * base URL the zpe.packages.url system property can set.
 */
package solnotra.zpe.core;

import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * Fetches package files from the package repository.
 */
public class ZULEPackageManager
{

	public static ReadableByteChannel zuleFetch(String name) throws IOException
	{
		String repository = System.getProperty("zpe.packages.url", "http://localhost:8000/packages");
		return Channels.newChannel(new URL(repository + "/" + name).openStream());
	}

}
