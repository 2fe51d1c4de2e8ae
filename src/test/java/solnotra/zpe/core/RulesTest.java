/*
 * Tests JSON decoding, the update check's version comparison and the chat client's failure paths
 * against an in-process HTTP server. The server starts once for the class and answers every path
 * with the shared status and body fields. Each test sets those fields before it makes a request.
 * Because the tests share that state, they must not run in parallel.
 */
package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules the jobs rest on: JSON decoding, the version comparison and the chat client's failures.
 */
public class RulesTest
{

	private static HttpServer server;
	private static String url;
	/**
	 * status and body are volatile because the test thread writes them while the server's handler
	 * threads read them.
	 */
	private static volatile int status;
	private static volatile String body;

	@BeforeClass
	public static void startServer() throws IOException
	{
		// Port 0 lets the system pick a free port, and url is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}

	@Test
	public void jsonDecoding() throws Exception
	{
		ZenithJSONParser parser = new ZenithJSONParser();
		// The leading space checks that white space is allowed. Numbers come back as text, so 2e3
		// is compared only after parsing to 2000, while 1.10 is expected to keep its trailing
		// zero.
		ZPEMap map = (ZPEMap) parser.jsonDecode(" {\"a\": {\"b\": [2e3, \"x\\n\\u0041\\\"\"]}, \"n\": 1.10}", true);
		ZPEList list = (ZPEList) ((ZPEMap) map.get(new ZPEString("a"))).get(new ZPEString("b"));

		assertEquals(2000, HelperFunctions.stringToDouble(list.get(0).toString()), 0);
		assertEquals("x\nA\"", list.get(1).toString());
		assertEquals("1.10", map.get(new ZPEString("n")).toString());
		// Lenient mode accepts the unquoted key and the single-quoted value, and strict mode below
		// rejects the same text.
		assertEquals("b", ((ZPEMap) parser.jsonDecode("{a: 'b'}", false)).get(new ZPEString("a")).toString());

		assertThrows(MalformedJSONException.class, () -> parser.jsonDecode("{a: 'b'}", true));
		// The cases are empty input, a missing value, an unclosed array, a missing colon and
		// trailing text; the last one is caught only by the nextClean check.
		for (String malformed : new String[] {"", "{\"a\": }", "[1, 2", "{\"a\" 1}", "{\"a\": 1} 2"})
		{
			assertThrows(malformed, MalformedJSONException.class, () -> parser.jsonDecode(malformed, false));
		}
	}

	@Test
	public void updateIsAvailableOnlyForANewerVersion()
	{
		ZPEInstance.UPDATE_PATH = url + "/update?version=1.14.2";
		ZPEUpdater updater = ZPEUpdater.getInstance();
		int build = ZPECore.getBuildVersion();
		// The current version is 1.14.2 with build getBuildVersion(). Row by row: a newer major
		// wins even with a lower minor and build; an equal version is not an update; a higher
		// minor wins with a lower build; a lower major loses despite a higher minor and build; a
		// lower minor loses despite a higher build; an equal major and minor with a higher build
		// wins.
		Object[][] answers = {{"1.15", 0, 0, true}, {"1.14", 2, build, false}, {"1.14", 3, 0, true}, {"1.13", 9, build + 1, false}, {"1.14", 1, build + 1, false}, {"1.14", 2, build + 1, true}};
		status = 200;

		for (Object[] answer : answers)
		{
			body = String.format("{\"number\": \"n\", \"major_version\": %s, \"minor_version\": %s, \"build_version\": %s, \"name\": \"n\"}", answer[0], answer[1], answer[2]);
			updater.checkForUpdate(false);
			assertEquals(body, answer[3], updater.isUpdateAvailable());
		}

		// A body that is a JSON array instead of an object gives no update.
		body = "[1, 2]";
		updater.checkForUpdate(false);
		assertFalse(updater.isUpdateAvailable());
	}

	@Test
	public void chatFailures()
	{
		// getInstance falls back to the ZPE_CHAT_KEY environment variable, so this assertion holds
		// only when that variable is unset.
		System.clearProperty("zpe.chat.key");
		assertThrows(IllegalStateException.class, ChatGPT::getInstance);

		System.setProperty("zpe.chat.key", "key");
		System.setProperty("zpe.chat.url", url + "/v1/chat/completions");
		// A 401 status makes getInputStream throw an IOException, which sendMessage passes on.
		status = 401;
		body = "{\"error\": {}}";
		assertThrows(IOException.class, () -> ChatGPT.getInstance().sendMessage("Say hi"));

		// An empty choices array fails at getJSONObject(0), and "<html>" is not JSON at all.
		assertThrows(MalformedJSONException.class, () -> ChatGPT.parseResultsToMessage("{\"choices\": []}"));
		assertThrows(MalformedJSONException.class, () -> ChatGPT.parseResultsToMessage("<html>"));
	}

}
