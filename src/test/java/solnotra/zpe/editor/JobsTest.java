/*
 * Tests the editor's jobs end to end: the AI assistant, a process run, a debug run, a Lite run,
 * the update check and the update install. They run against servers started from stubs/servers.py.
 * Class setup launches that script, points the install path, chat URL and key properties at it,
 * and waits until both of its ports accept connections. Each test then drives the real Swing
 * classes and polls the console text until the expected output appears. The package folder passed
 * to the script is where runUpdateWritesTheServedPackage puts the file it expects to be served.
 */
package solnotra.zpe.editor;

import solnotra.codeeditor.CodeEditorView;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEUpdater;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import static org.junit.Assert.*;

/**
 * One test a job, run through the stand-ins of stubs/.
 */
public class JobsTest
{

	/**
	 * Each test is stopped after 30 seconds, which is above waitFor's own limit of 20 seconds.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	private static Process servers;
	private static Path packages;

	@BeforeClass
	public static void startStandIns() throws Exception
	{
		packages = Files.createTempDirectory("packages");
		// The script gets the HTTP port and the package folder, and inheritIO sends its output to
		// the test log.
		servers = new ProcessBuilder("python3", "stubs/servers.py", "8000", packages.toString()).inheritIO().start();
		// With the install path set to stubs, getBinaryPath resolves to stubs/zpe.
		System.setProperty("zpe.install.path", new File("stubs").getAbsolutePath());
		System.setProperty("zpe.chat.url", "http://localhost:8000/v1/chat/completions");
		System.setProperty("zpe.chat.key", "test-key");
		// Polls until both the Lite socket port and the HTTP port accept a connection;
		// try-with-resources closes the probing sockets at once.
		waitFor(() -> {
			try (Socket lite = new Socket("localhost", 9342); Socket http = new Socket("localhost", 8000))
			{
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		});
	}

	@AfterClass
	public static void stopStandIns()
	{
		servers.destroy();
	}

	@Test
	public void assistantPutsTheCodeGeneratedForTheTaskIntoTheEditor() throws Exception
	{
		CodeEditorView editor = new CodeEditorView();
		AIAssistant assistant = new AIAssistant(editor);

		// Sets the prompt and clicks Generate on the event thread, reaching into the assistant's
		// mainEditor field.
		SwingUtilities.invokeAndWait(() -> {
			assistant.mainEditor.setText("say hi");
			button(assistant, "Generate").doClick();
		});

		// Looks through all frames for a visible AIAssistantResult. If none is found, nothing is
		// clicked and the assertion below fails.
		SwingUtilities.invokeAndWait(() -> {
			for (Frame frame : Frame.getFrames())
			{
				if (frame instanceof AIAssistantResult && frame.isVisible())
				{
					button(frame, "Insert into editor").doClick();
				}
			}
		});
		// The expected text is the prompt prefixed by print, which is the answer this chat server
		// gives.
		assertEquals("print say hi", editor.getText());
	}

	@Test
	public void runShowsOutputWarningsAssertionsAndTypedInput() throws Exception
	{
		ConsoleOutputTextArea console = new ConsoleOutputTextArea("", Color.WHITE);
		AtomicInteger finished = new AtomicInteger();
		console.addProcessFinishedListener(finished::incrementAndGet);
		// The script asks for a name, reads it, warns, greets, and then asserts $name == Bob,
		// which fails for the input Ann.
		Path file = script("print Name?", "input $name", "warn careful", "print Hello $name", "assert $name == Bob");

		console.runAsProcess(file, false, true, "");
		// An editable console after the prompt means the run is waiting for input.
		waitFor(() -> text(console).contains("Name?") && console.isEditable());

		// Calls the console's key listeners directly: three KEY_TYPED events for Ann, then
		// KEY_PRESSED for Enter.
		SwingUtilities.invokeAndWait(() -> {
			for (KeyListener listener : console.getKeyListeners())
			{
				for (char c : "Ann".toCharArray())
				{
					listener.keyTyped(new KeyEvent(console, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
				}
				listener.keyPressed(new KeyEvent(console, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			}
		});

		// Exit code 1 comes from the failed assertion.
		waitFor(() -> contains(console, "Process exited with code 1", "Hello Ann", "Assertion failure", "ZPE WARNING"));
		// colourOf reads the foreground colour at the first character of the given line.
		assertEquals(new Color(255, 128, 0), colourOf(console, "ZPE WARNING : careful"));
		assertEquals(new Color(139, 0, 255), colourOf(console, "Assertion failure exception caused by Ann == Bob"));
		// The test expects the finished listener to have fired twice for this one run.
		assertEquals(2, finished.get());
		// The test expects the run to delete its temporary script afterwards.
		assertFalse(Files.exists(file));
	}

	@Test
	public void debugHandsOnTheBreakpointsVariablesAndResumes() throws Exception
	{
		ConsoleOutputTextArea console = new ConsoleOutputTextArea("", Color.WHITE);
		AtomicReference<ZPEMap> variables = new AtomicReference<>();
		// The listener records the variables and resumes at once, so the script carries on to its
		// final print.
		console.addBreakPointReachedListener((breakPoint, vars) -> {
			variables.set(vars);
			breakPoint.resume();
		});

		console.runAsProcess(script("$x = 5", "breakpoint", "print x is $x"), true, true, "");

		waitFor(() -> contains(console, "Process exited with code 0", "x is 5"));
		// Variable names keep their $ sign and values come back as text.
		assertEquals("5", variables.get().get(new ZPEString("$x")).toString());
	}

	@Test
	public void liteShowsTheWholeOutputInOrder() throws Exception
	{
		ConsoleOutputTextArea console = new ConsoleOutputTextArea("", Color.WHITE);
		String[] lines = new String[100];
		StringBuilder expected = new StringBuilder();
		for (int i = 0; i < lines.length; i++)
		{
			lines[i] = "print line " + i;
			expected.append("line ").append(i).append("\n");
		}

		console.runOverSocket(script(lines));

		String text = text(console);
		// The whole output has to appear in order and be followed directly by "Executed parse".
		assertTrue(text, text.contains(expected + "Executed parse"));
		assertFalse(text.contains("[Error reading output]"));
	}

	@Test
	public void checkForUpdateReadsTheReleaseAndTheNightly()
	{
		// UPDATE_PATH is shared static state that RulesTest may have changed, so it is set again
		// here.
		ZPEInstance.UPDATE_PATH = "http://localhost:8000/update?version=1.14.2";
		ZPEUpdater updater = ZPEUpdater.getInstance();

		// The nightly channel answers 1.14.3, and the release channel answers 1.14.2. The release
		// is equal to the current version, so no update is reported, although its number is still
		// set.
		updater.checkForUpdate(true);
		assertTrue(updater.isUpdateAvailable());
		assertEquals("Nightly 1.14.3", updater.getUpdateVersionName());
		assertEquals("1.14.3", updater.getUpdateVersionNumber());

		updater.checkForUpdate(false);
		assertFalse(updater.isUpdateAvailable());
		assertEquals("1.14.2", updater.getUpdateVersionNumber());
	}

	@Test
	public void runUpdateWritesTheServedPackage() throws Exception
	{
		// A four-byte payload is written where the server serves zpe_nightly.jar.
		byte[] jar = {80, 75, 3, 4};
		Files.write(packages.resolve("zpe_nightly.jar"), jar);
		Path folder = Files.createTempDirectory("install");
		// runUpdate writes zpe.jar into EXECUTABLE_PATH, so pointing it at a temporary folder
		// keeps the real install untouched.
		ZPEInstance.EXECUTABLE_PATH = folder.toString();

		assertTrue(ZPEUpdater.getInstance().runUpdate(true));
		assertArrayEquals(jar, Files.readAllBytes(folder.resolve("zpe.jar")));
		// No release package is in the folder, so runUpdate(false) throws FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> ZPEUpdater.getInstance().runUpdate(false));

		// The file is deleted before the folder, because Files.delete fails on a folder that is
		// not empty.
		Files.delete(folder.resolve("zpe.jar"));
		Files.delete(folder);
	}

	/**
	 * Writes each argument as one line of a new temporary .yas file.
	 */
	private static Path script(String... lines) throws Exception
	{
		Path file = Files.createTempFile("zpe", ".yas");
		Files.write(file, Arrays.asList(lines));
		return file;
	}

	/**
	 * Reads the text on the event thread, and the AtomicReference carries it back out of the
	 * lambda.
	 */
	private static String text(ConsoleOutputTextArea console) throws Exception
	{
		AtomicReference<String> text = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> text.set(console.getText()));
		return text.get();
	}

	private static boolean contains(ConsoleOutputTextArea console, String... lines) throws Exception
	{
		// Checks every line against one snapshot of the text.
		return Arrays.stream(lines).allMatch(text(console)::contains);
	}

	private static Color colourOf(ConsoleOutputTextArea console, String line) throws Exception
	{
		int index = text(console).indexOf(line);
		return StyleConstants.getForeground(console.getStyledDocument().getCharacterElement(index).getAttributes());
	}

	/**
	 * Searches depth first and returns the first JButton whose text matches exactly, or null if
	 * there is none.
	 */
	private static JButton button(Container container, String text)
	{
		for (Component component : container.getComponents())
		{
			if (component instanceof JButton && text.equals(((JButton) component).getText()))
			{
				return (JButton) component;
			}

			JButton found = component instanceof Container ? button((Container) component, text) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/**
	 * Polls the condition every 50 ms for up to 20 seconds; exceptions thrown by the condition
	 * propagate.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call())
		{
			assertTrue("Timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

}
