/*
 * Opens a window that shows generated code read-only, with a button that replaces the whole editor
 * text with that code and then closes the window.
 */
package solnotra.zpe.editor;

import solnotra.codeeditor.CodeEditorView;
import solnotra.ui.components.BalfButton;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the code the AI assistant generated and puts it into the editor.
 */
public class AIAssistantResult extends JFrame
{

	public AIAssistantResult(String code, CodeEditorView edit)
	{
		JPanel mainPanel = new JPanel();
		getContentPane().add(mainPanel);
		mainPanel.setLayout(new BorderLayout(0, 0));

		JTextArea codeArea = new JTextArea(code);
		codeArea.setEditable(false);
		codeArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JScrollPane scrollPane = new JScrollPane(codeArea);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		mainPanel.add(scrollPane, BorderLayout.CENTER);

		// -1 gives no mnemonic; JobsTest finds this button by its exact text, so renaming it
		// breaks that test.
		BalfButton insertBtn = new BalfButton("Insert into editor", -1);
		insertBtn.disableDarkMode();

		// setText replaces all of the editor's content rather than inserting at the caret; dispose
		// then closes this window.
		insertBtn.addActionListener(e -> {
			edit.setText(code);
			dispose();
		});

		mainPanel.add(insertBtn, BorderLayout.SOUTH);

		setSize(new Dimension(600, 400));
	}
}
