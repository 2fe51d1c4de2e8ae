package solnotra.zpe.core;

import solnotra.parsers.json.MalformedJSONException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client of an OpenAI-style chat completions API.
 */
public class ChatGPT
{

	private static final String MODEL = "gpt-4o-mini";

	private final String key;

	private ChatGPT(String key)
	{
		this.key = key;
	}

	/**
	 * @return a client using the configured API key
	 * @throws IllegalStateException if no API key is set
	 */
	public static ChatGPT getInstance()
	{
		// The zpe.chat.key property wins. The ZPE_CHAT_KEY environment variable is only the
		// fallback.
		String key = System.getProperty("zpe.chat.key", System.getenv("ZPE_CHAT_KEY"));

		// An empty key is treated the same as no key.
		if (key == null || key.isEmpty())
		{
			throw new IllegalStateException("No chat API key is set");
		}
		return new ChatGPT(key);
	}

	/**
	 * Sends a message to the chat completions endpoint.
	 *
	 * @param message the user's message
	 * @return the body of the reply
	 * @throws IOException if the request fails or is answered with an error status
	 */
	public String sendMessage(String message) throws IOException
	{
		JSONObject request = new JSONObject().put("model", MODEL).put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", message)));

		// zpe.chat.url redirects the request to another endpoint, as the tests do.
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("zpe.chat.url", "https://api.openai.com/v1/chat/completions")).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		// The key is sent as a bearer token with every request.
		connection.setRequestProperty("Authorization", "Bearer " + key);

		try (OutputStream out = connection.getOutputStream())
		{
			out.write(request.toString().getBytes(StandardCharsets.UTF_8));
		}

		// For an error status such as 401, getInputStream throws an IOException, so an error body
		// is never returned.
		try (InputStream in = connection.getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * @param result the body of a chat completions reply
	 * @return the content of its first choice's message
	 * @throws MalformedJSONException if the reply is not of that shape
	 */
	public static String parseResultsToMessage(String result) throws MalformedJSONException
	{
		try
		{
			// An empty choices array, a missing field or non-JSON text all throw JSONException
			// here.
			return new JSONObject(result).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
		}
		catch (JSONException e)
		{
			throw new MalformedJSONException(e.getMessage());
		}
	}

}
