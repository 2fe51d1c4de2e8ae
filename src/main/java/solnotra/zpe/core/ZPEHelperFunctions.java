package solnotra.zpe.core;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.interfaces.ZPEType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Helper functions of ZPE.
 */
public class ZPEHelperFunctions
{

	private static final ZenithJSONParser jsonParser = new ZenithJSONParser();

	/**
	 * Gets a URL and decodes its JSON answer.
	 */
	public static ZPEType urlToJson(String url) throws IOException, MalformedJSONException
	{
		try (InputStream in = new URL(url).openStream())
		{
			// Decoded in non-strict mode, so unquoted and single-quoted strings in the answer are
			// accepted. The body is read as UTF-8.
			return jsonParser.jsonDecode(new String(in.readAllBytes(), StandardCharsets.UTF_8), false);
		}
	}

	/**
	 * @return the path of the native ZPE runtime binary in the install path
	 */
	public static String getBinaryPath()
	{
		// This follows zpe.install.path when that property is set.
		return ZPEInstance.getInstallPath() + "/zpe";
	}

}
