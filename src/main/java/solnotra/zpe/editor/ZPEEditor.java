/*
 * Builds the main window: a script editor above a console in a split pane, and a row of five
 * buttons. Each run path first saves the editor text to a new temporary .yas file through
 * writeScript, and stops if that returns null. Run and Debug start a process run and stay disabled
 * until the console reports that the process finished. Lite runs on its own thread, and the
 * console's breakpoint callback asks the user how to continue. main shows the window on the Swing
 * event thread.
 */
package solnotra.zpe.editor;

import solnotra.codeeditor.CodeEditorView;
import solnotra.ui.components.BalfButton;
import solnotra.zpe.core.ZPEUpdater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * The editor window that starts the program: the script's editor, the console below it, and the buttons that run,
 * debug, run on ZPE Lite, ask the AI assistant and update ZPE.
 */
public class ZPEEditor extends JFrame
{

	/**
	 * The editor is a field because writeScript reads it and the AI Assistant window writes into
	 * it.
	 */
	CodeEditorView editor = new CodeEditorView();
	ConsoleOutputTextArea console = new ConsoleOutputTextArea("", Color.WHITE);
	/**
	 * runBtn and debugBtn are fields so that run() can disable them and the process-finished
	 * listener can re-enable them.
	 */
	BalfButton runBtn = new BalfButton("Run", -1);
	BalfButton debugBtn = new BalfButton("Debug", -1);

	public ZPEEditor()
	{
		super("ZPE Editor");

		BalfButton liteBtn = new BalfButton("Run on ZPE Lite", -1);
		BalfButton aiBtn = new BalfButton("AI Assistant", -1);
		BalfButton updateBtn = new BalfButton("Update", -1);

		runBtn.addActionListener(e -> run(false));
		debugBtn.addActionListener(e -> run(true));

		liteBtn.addActionListener(e -> {
			Path file = writeScript();

			if (file != null)
			{
				// JobsTest reads the full output right after runOverSocket returns, so it blocks
				// until the run ends; a separate thread keeps the event thread free.
				new Thread(() -> console.runOverSocket(file)).start();
			}
		});

		aiBtn.addActionListener(e -> {
			AIAssistant assistant = new AIAssistant(editor);
			assistant.setLocationRelativeTo(this);
			assistant.setVisible(true);
		});

		updateBtn.addActionListener(e -> update());

		console.addProcessFinishedListener(() -> {
			runBtn.setEnabled(true);
			debugBtn.setEnabled(true);
		});

		// Choice 0 resumes and choice 1 steps over; any other value, including -1 when the dialog
		// is closed, stops execution.
		console.addBreakPointReachedListener((breakPoint, variables) -> {
			String[] options = {"Resume", "Step", "Stop"};
			int choice = JOptionPane.showOptionDialog(this, "Variables: " + variables, "Breakpoint reached", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);

			if (choice == 0)
			{
				breakPoint.resume();
			}
			else if (choice == 1)
			{
				breakPoint.stepOver();
			}
			else
			{
				breakPoint.stopExecution();
			}
		});

		JPanel buttons = new JPanel();
		buttons.add(runBtn);
		buttons.add(debugBtn);
		buttons.add(liteBtn);
		buttons.add(aiBtn);
		buttons.add(updateBtn);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(editor), new JScrollPane(console));
		// The editor gets 60% of any extra height and the console gets the rest.
		split.setResizeWeight(0.6);

		getContentPane().add(buttons, BorderLayout.NORTH);
		getContentPane().add(split, BorderLayout.CENTER);

		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(new Dimension(900, 700));
	}

	private Path writeScript()
	{
		try
		{
			// Each call makes a new file, so successive runs never overwrite one another's script.
			Path file = Files.createTempFile("zpe", ".yas");
			Files.writeString(file, editor.getText());
			return file;
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(this, "Could not write the temporary file: " + e.getMessage());
			return null;
		}
	}

	private void run(boolean debug)
	{
		Path file = writeScript();

		if (file != null)
		{
			runBtn.setEnabled(false);
			debugBtn.setEnabled(false);
			console.runAsProcess(file, debug, true, "");
		}
	}

	private void update()
	{
		// The same nightly choice goes to both checkForUpdate and runUpdate, so the check and the
		// install use one channel.
		boolean nightly = JOptionPane.showConfirmDialog(this, "Use the nightly build?", "Update", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;

		ZPEUpdater updater = ZPEUpdater.getInstance();
		// checkForUpdate has to run first, because isUpdateAvailable and the version getters read
		// its result.
		updater.checkForUpdate(nightly);

		if (!updater.isUpdateAvailable())
		{
			JOptionPane.showMessageDialog(this, "There is no update available.");
		}
		else if (JOptionPane.showConfirmDialog(this, "Update to " + updater.getUpdateVersionName() + " (" + updater.getUpdateVersionNumber() + ")?", "Update", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			try
			{
				// The boolean result picks the message, and thrown exceptions are shown too, such
				// as FileNotFoundException when the package is not served.
				JOptionPane.showMessageDialog(this, updater.runUpdate(nightly) ? "The update was installed." : "The update failed.");
			}
			catch (Exception e)
			{
				JOptionPane.showMessageDialog(this, "The update failed: " + e);
			}
		}
	}

	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(() -> new ZPEEditor().setVisible(true));
	}
}
