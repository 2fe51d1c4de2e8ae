/*
 * Shows a window where the user types a task description. Pressing Generate wraps that text in a
 * fixed prompt and sends it through the chat client. It then pulls the code out of the reply,
 * opens an AIAssistantResult window bound to the given editor and closes itself. A failure at any
 * stage is reported in a dialog.
 */
package solnotra.zpe.editor;

import solnotra.codeeditor.CodeEditorView;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.ui.components.BalfButton;
import solnotra.zpe.core.ChatGPT;
import solnotra.zpe.core.ZPECore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

public class AIAssistant extends JFrame
{

	/**
	 * Holds the task text the user types; its whole contents are spliced into the prompt when
	 * Generate is pressed.
	 */
	JTextArea mainEditor;

	public AIAssistant(CodeEditorView edit)
	{
		JPanel mainPanel = new JPanel();
		getContentPane().add(mainPanel);
		mainPanel.setLayout(new BorderLayout(0, 0));

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBackground(Color.white);
		scrollPane.setEnabled(false);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		mainEditor = new JTextArea();
		// This border paints nothing; it only reserves 10 pixels of padding on each side of the
		// text.
		mainEditor.setBorder(new Border()
		{
			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
			{

			}

			@Override
			public Insets getBorderInsets(Component c)
			{
				return new Insets(10, 10, 10, 10);
			}

			@Override
			public boolean isBorderOpaque()
			{
				return false;
			}
		});

		scrollPane.setViewportView(mainEditor);
		mainPanel.add(scrollPane, BorderLayout.CENTER);

		BalfButton generateBtn = new BalfButton("Generate", -1);
		generateBtn.disableDarkMode();

		generateBtn.addActionListener(e -> {
			// c stays null when getInstance throws, so after the warning dialog the request is
			// skipped entirely.
			ChatGPT c = null;

			try
			{
				c = ChatGPT.getInstance();
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(this, "ChatGPT is not configured correctly.");
			}

			// Declared outside the try so the MalformedJSONException handler can log the raw reply
			// that failed to parse.
			String result = "";

			if (c != null)
			{
				try
				{
					String msg = "Write a program in the YASS (Yet Another Scripting Syntax) language used in the ZPE Programming Environment. Use ONLY the YASS syntax as described at https://docs.example/projects/zpe/documentation/, and output CODE ONLY. The task is: ";
					msg += mainEditor.getText();
					msg += "For example: function add($x, $y)\n return $x + $y\nend function";

					result = c.sendMessage(msg);
					String code = ChatGPT.parseResultsToMessage(result);

					AIAssistantResult aiRes = new AIAssistantResult(code, edit);
					aiRes.setVisible(true);
					aiRes.setLocationRelativeTo(this);

					// Reached only after the result window is shown; on either exception the
					// assistant stays open so the user can try again.
					dispose();
				} catch (IOException ex)
				{
					JOptionPane.showMessageDialog(this, "Error generating code using ChatGPT.");
				} catch (MalformedJSONException ex)
				{
					ZPECore.log(result);
					JOptionPane.showMessageDialog(this, "The result sent back was the wrong format.");
				}
			}
		});

		mainPanel.add(generateBtn, BorderLayout.SOUTH);

		setSize(new Dimension(600, 400));
	}
}
