/*
 * Runs a script file and streams its output into a styled console, colouring stderr, assertion and
 * warning lines differently. The script runs either as a child process (native binary or java
 * -jar) or through a localhost socket. For a child process, one reader thread per stream posts
 * each line to the Swing event thread, and a third thread waits for exit, notifies listeners and
 * deletes the file. The user can type into the console after the latest output, and Enter sends
 * the line to the process's stdin through processWriter. Lines beginning with the breakpoint
 * marker are not shown; they become BreakPoint objects whose actions write debugger commands to
 * that same writer.
 */
package solnotra.zpe.editor;

import solnotra.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ConsoleOutputTextArea extends JTextPane
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by every console instance to decode the JSON payload of breakpoint lines.
	 */
	private static ZenithJSONParser jsonParser = new ZenithJSONParser();

	private Process currentProcess;
	/**
	 * Writer to the running program's stdin (or to the socket stream); used by Enter and by all
	 * BreakPoint actions.
	 */
	private BufferedWriter processWriter;
	/**
	 * Document offset where editable user input begins; it is moved to the document end after each
	 * output line, so earlier text cannot be typed over.
	 */
	private int inputStartOffset = 0;
	private final StyledDocument doc;

	// Different styles for each stream
	private final Style keyStyle;
	private final Style warningStyle;
	private final Style additionalStyle;
	private final Style outputStyle;
	private final Style errorStyle;
	private final Style assertStyle;
	private final Style inputStyle;

	/**
	 * Set by the exit-waiting thread; the stream readers check it to stop re-enabling input and to
	 * avoid printing a second finish message.
	 */
	boolean finished;

	public ConsoleOutputTextArea(String text, Color foreground)
	{
		setBorder(new EmptyBorder(10, 10, 10, 10));
		setFont(new Font("Monospaced", Font.PLAIN, 12));
		setBackground(Color.BLACK);
		setCaretColor(Color.WHITE);
		setEditable(false);

		doc = getStyledDocument();
		outputStyle = doc.addStyle("output", null);
		StyleConstants.setForeground(outputStyle, Color.WHITE);

		keyStyle = doc.addStyle("key", null);
		StyleConstants.setForeground(keyStyle, new Color(0, 200, 0));

		// warning
		warningStyle = doc.addStyle("warning", null);
		StyleConstants.setForeground(warningStyle, new Color(255, 128, 0));

		// grey
		additionalStyle = doc.addStyle("additional", null);
		StyleConstants.setForeground(additionalStyle, new Color(181, 181, 181));

		errorStyle = doc.addStyle("error", null);
		StyleConstants.setForeground(errorStyle, new Color(200, 0, 0));

		assertStyle = doc.addStyle("assert", null);
		StyleConstants.setForeground(assertStyle, new Color(139, 0, 255));

		inputStyle = doc.addStyle("input", null);
		StyleConstants.setForeground(inputStyle, Color.CYAN);

		// Handle user input
		this.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyTyped(KeyEvent e)
			{
				if (!isEditable())
				{
					return; // ignore typing while not editable
				}

				// Characters are inserted by hand in the input style and the event is consumed, so
				// the default handler cannot insert them a second time in the output colour.
				if (getCaretPosition() >= inputStartOffset && !Character.isISOControl(e.getKeyChar()))
				{
					// allow typing characters
					try
					{
						int pos = getCaretPosition();
						doc.insertString(pos, String.valueOf(e.getKeyChar()), inputStyle);
						setCaretPosition(pos + 1);
						e.consume();
					} catch (BadLocationException ex)
					{
					}
				}
				else
				{
					e.consume();
				}
			}

			@Override
			public void keyPressed(KeyEvent e)
			{
				if (!isEditable())
				{
					e.consume();
					return;
				}

				// Prevent editing before input start
				if (getCaretPosition() < inputStartOffset)
				{
					// allow navigation keys to move caret
					if (!isNavKey(e))
					{
						// move caret to end for editing attempt
						setCaretPosition(doc.getLength());
						e.consume();
					}
				}

				// block backspace into output
				if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE && getCaretPosition() <= inputStartOffset)
				{
					e.consume();
				}

				// when the user presses Enter => commit the current input line
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					e.consume(); // prevent default newline; we'll commit the current input

					try
					{
						// extract text typed since the last input start
						int inputLen = doc.getLength() - inputStartOffset;
						String inputLine = doc.getText(inputStartOffset, inputLen).trim();

						// Append a newline to the document so the input appears on its own line
						appendStyled("\n", inputStyle);
						// Input is locked again until the next output line re-enables it.
						setEditable(false);

						if (processWriter != null)
						{
							processWriter.write(inputLine);
							processWriter.newLine();
							processWriter.flush();
						}
					} catch (Exception ex)
					{
						setEditable(false);
					}

				}
			}
		});
	}

	public Process getProcess()
	{
		return currentProcess;
	}

	public void destroyCurrentProcess()
	{
		if (currentProcess != null)
		{
			currentProcess.destroy();
			currentProcess = null;
		}
	}

	private final ArrayList<ProcessFinishedListener> processFinishedListeners = new ArrayList<>();
	private final ArrayList<BreakPointReachedListener> breakPointReachedListeners = new ArrayList<>();

	public interface ProcessFinishedListener
	{
		void onProcessFinished();
	}

	@FunctionalInterface
	public interface BreakPointResumeAction
	{
		void resume();
	}

	@FunctionalInterface
	public interface BreakPointStopAction
	{
		void stop();
	}

	@FunctionalInterface
	public interface BreakPointStepAction
	{
		void step();
	}

	public static class BreakPoint
	{
		private final BreakPointResumeAction resume;
		private final BreakPointStopAction stop;
		private final BreakPointStepAction step;
		private final String rawEventLine;

		public BreakPoint(BreakPointResumeAction resume, BreakPointStopAction stop, BreakPointStepAction step, String rawEventLine)
		{
			this.resume = resume;
			this.stop = stop;
			this.step = step;
			this.rawEventLine = rawEventLine;
		}

		public void stopExecution()
		{
			stop.stop();
		}

		public void stepOver()
		{
			step.step();
		}

		public void resume()
		{
			resume.resume();
		}

		public String getRawEventLine()
		{
			return rawEventLine;
		}
	}

	public interface BreakPointReachedListener
	{
		void onBreakPointReached(BreakPoint breakPoint, ZPEMap variables);
	}

	/**
	 * The new listener is also called once immediately, before any process has run.
	 */
	public void addProcessFinishedListener(ProcessFinishedListener listener)
	{
		processFinishedListeners.add(listener);

		listener.onProcessFinished();
	}

	public void addBreakPointReachedListener(BreakPointReachedListener listener)
	{
		breakPointReachedListeners.add(listener);
	}

	/**
	 * Only the arrow keys, Shift and Control count as navigation.
	 */
	private boolean isNavKey(KeyEvent e)
	{
		int k = e.getKeyCode();
		return k == KeyEvent.VK_LEFT || k == KeyEvent.VK_RIGHT || k == KeyEvent.VK_UP || k == KeyEvent.VK_DOWN || k == KeyEvent.VK_SHIFT || k == KeyEvent.VK_CONTROL;
	}

	public void runAsProcess(Path file, boolean debug, boolean useNativeWhenAvailable, String extras)
	{
		setText("");
		setEditable(false);
		appendStyled("Using temporary file " + file.toAbsolutePath() + "\n\n", additionalStyle);

		ProcessBuilder pb;

		// The native binary is used only if its file exists and the caller allows it; otherwise
		// the Java build is launched.
		if (new File(ZPEHelperFunctions.getBinaryPath()).exists() && useNativeWhenAvailable)
		{
			// Use ZPE Native
			String action = "-r";

			if (debug)
			{
				action = "-d";
			}

			// Extras are split on single spaces, so an argument cannot contain a space; the native
			// command adds --use_zpe_events only in debug mode.
			ArrayList<String> args = new ArrayList<>(Arrays.asList(ZPEHelperFunctions.getBinaryPath(), action, file.toAbsolutePath().toString(), "--silent"));

			if (extras != null && !extras.isEmpty())
			{
				args.addAll(Arrays.asList(extras.split(" ")));
			}

			if (debug)
			{
				args.add("--use_zpe_events");
			}

			pb = new ProcessBuilder(args);

			appendStyled("Running using ZPE native binary (" + ZPEHelperFunctions.getBinaryPath() + ").\n\n", keyStyle);
		}
		else
		{
			// Use ZPE Java
			String cPath;

			// The Java archive is chosen in this order: zpe.jar in the install path, then the
			// executable path if no jar exec path is set, then the jar exec path.
			if (new File(ZPEInstance.getInstallPath() + "/zpe.jar").exists())
			{
				cPath = ZPEInstance.getInstallPath() + "/zpe.jar";
			}
			else if (ZPEInstance.getJarExecPath().isEmpty())
			{
				cPath = ZPEInstance.getExecutablePath();
			}
			else
			{
				cPath = ZPEInstance.getJarExecPath();
			}

			// On Windows a path like "/C:/zpe/zpe.jar" becomes "C:/zpe/zpe.jar", which java -jar
			// can open.
			if (HelperFunctions.isWindows() && cPath.startsWith("/"))
			{
				cPath = cPath.substring(1);
			}

			appendStyled("Running using ZPE Java binary (" + cPath + ").\n\n", keyStyle);

			ArrayList<String> args = new ArrayList<>();
			args.add("java");
			args.add("-jar");
			args.add(cPath);

			if (debug)
			{
				args.add("-d");
			}
			else
			{
				args.add("-r");
			}

			args.add(file.toAbsolutePath().toString());
			args.add("--silent");
			// The Java command always asks for the event protocol, in debug and normal runs alike.
			args.add("--use_zpe_events");

			if (extras != null && !extras.isEmpty())
			{
				args.addAll(Arrays.asList(extras.split(" ")));
			}

			pb = new ProcessBuilder(args);
		}

		try
		{
			// Cleared before start so the reader threads keep enabling input until the exit thread
			// sets it.
			finished = false;
			long start = System.currentTimeMillis();
			// The local copy lets the exit thread wait on this process even after currentProcess
			// is cleared or replaced.
			Process process = currentProcess = pb.start();

			// Pump stdout/stderr into the text area in real-time
			pushStreamToTextArea(currentProcess.getErrorStream(), errorStyle);

			// writer for stdin
			processWriter = new BufferedWriter(new OutputStreamWriter(currentProcess.getOutputStream()));

			// Pump output
			pushStreamToTextArea(currentProcess.getInputStream(), outputStyle);

			// Thread: wait for process exit and update UI when finished.
			new Thread(() -> {
				try
				{
					int exitCode = process.waitFor();
					long end = System.currentTimeMillis();

					// print exit info to console UI (must be on EDT)
					SwingUtilities.invokeLater(() -> {
						// Editing is switched on only for the duration of this block, so the exit
						// message can be appended while input stays locked.
						setEditable(true);

						for (ProcessFinishedListener listener : processFinishedListeners)
						{
							listener.onProcessFinished();
						}

						appendStyled("\n\nProcess exited with code " + exitCode + ". Executed parse, compile and execute stages for " + (end - start) + " ms.", keyStyle);

						System.out.println("Process exited with code " + exitCode + ". Executed parse, compile and execute stages for " + (end - start) + " ms.");

						setEditable(false);

						try
						{
							// The temporary script is deleted only after exit; a failed delete is
							// ignored.
							Files.delete(file);
						} catch (IOException e)
						{
						}
					});

					finished = true;
				} catch (InterruptedException ex)
				{
					ex.printStackTrace();
				}
			}).start();
		} catch (IOException e)
		{
			appendStyled("[Error starting process]\n", outputStyle);
		}
	}

	public void runOverSocket(Path file)
	{
		setText("");
		setEditable(false);
		// The socket is connected on the calling thread, and the loop below reads until the server
		// closes the connection, so this method blocks until the run ends.
		appendStyled("Running ZPE Lite on localhost socket 9342\n\n", additionalStyle);
		appendStyled("Using temporary file " + file.toAbsolutePath() + "\n\n", additionalStyle);

		long start = System.currentTimeMillis();

		try (Socket socket = new Socket("localhost", 9342); BufferedReader in = new BufferedReader(new InputStreamReader(
				socket.getInputStream())); PrintWriter out = new PrintWriter(socket.getOutputStream(), true))
		{
			processWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

			// The server is sent a single "/file=" command naming the script; each reply line is
			// shown as normal output.
			String cmd = "/file=" + file.toAbsolutePath();
			out.println(cmd);

			// response
			String line;
			while ((line = in.readLine()) != null)
			{
				appendStyled(line + "\n", outputStyle);
				setCaretPosition(doc.getLength());
			}

			long end = System.currentTimeMillis();
			appendStyled("Executed parse, compile and execute stages for " + (end - start) + " ms.", keyStyle);

		} catch (IOException e)
		{
			e.printStackTrace();

		}

	}

	private void pushStreamToTextArea(InputStream inputStream, Style style)
	{
		new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream)))
			{
				String line;
				while ((line = reader.readLine()) != null)
				{

					final String lineIn = line;

					SwingUtilities.invokeLater(() -> {
						boolean printIt = true;
						Style actualStyle = style;

						// Input is locked while a line is appended and unlocked again below if the
						// process has not finished.
						setEditable(false);

						// Only stderr lines are recoloured: assertion failures purple and warnings
						// orange.
						if (style == errorStyle)
						{
							if (lineIn.startsWith("Assertion failure exception caused by"))
							{
								actualStyle = assertStyle;
							}

							if (lineIn.startsWith("ZPE WARNING : "))
							{
								actualStyle = warningStyle;
							}
						}

						// Breakpoint marker lines are not displayed; the JSON from index 17 on is
						// decoded into its "vars" map and numeric "id".
						if (lineIn.startsWith("@@ ZPE BREAKPOINT {"))
						{
							printIt = false;
							String json = lineIn.substring(17);

							ZPEMap jsonData = null;

							try
							{
								jsonData = (ZPEMap) jsonParser.jsonDecode(json, false);
							} catch (MalformedJSONException e)
							{
								throw new RuntimeException(e);
							}

							ZPEMap data = (ZPEMap) jsonData.get(new ZPEString("vars"));

							int breakPointID = HelperFunctions.stringToInteger(jsonData.get(new ZPEString("id")).toString());
							// For an id of 3 this gives "@@ ZPE CONTINUE 3", which the resume
							// action writes to the program's stdin.
							String continueCommand = "@@ ZPE CONTINUE " + breakPointID;

							// The three actions send continue, stop and step commands in that
							// order of constructor arguments; write errors are ignored.
							BreakPoint b = new BreakPoint(() -> {
								try
								{
									if (processWriter != null)
									{
										processWriter.write(continueCommand);
										processWriter.newLine();
										processWriter.flush();
									}
								} catch (IOException ignored)
								{
								}
							}, () -> {
								try
								{
									if (processWriter != null)
									{
										processWriter.write("@@ ZPE STOP");
										processWriter.newLine();
										processWriter.flush();
									}
								} catch (IOException ignored)
								{
								}
							}, () -> {
								try
								{
									if (processWriter != null)
									{
										processWriter.write("@@ ZPE STEP");
										processWriter.newLine();
										processWriter.flush();
									}
								} catch (IOException ignored)
								{
								}
							}, lineIn);

							for (BreakPointReachedListener listener : breakPointReachedListeners)
							{
								listener.onBreakPointReached(b, data);
							}
						}

						if (printIt)
						{
							appendStyled(lineIn + "\n", actualStyle);
						}

						setCaretPosition(doc.getLength());
						// Moving the offset here means anything the user types next counts as
						// input after this line.
						inputStartOffset = doc.getLength();

						if (!finished)
						{
							setEditable(true);
							requestFocusInWindow();
						}
					});
				}

				// When a stream ends, the thread waits for exit; the finish message is printed
				// only if the exit thread has not already set finished.
				if (currentProcess != null)
				{
					currentProcess.waitFor();

					SwingUtilities.invokeLater(() -> {
						if (!finished)
						{
							finished = true;
							appendStyled("\n[Process finished]\n", outputStyle);
						}
						setEditable(false);
					});
				}
			} catch (IOException | InterruptedException e)
			{
				appendStyled("[Error reading output]\n", outputStyle);
			}
		}).start();
	}

	// Append styled text at the end of the document
	private void appendStyled(String str, Style style)
	{
		try
		{
			doc.insertString(doc.getLength(), str, style);
		} catch (BadLocationException ignored)
		{
		}
	}

}
