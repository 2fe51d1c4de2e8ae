package solnotra.codeeditor;

import java.awt.Font;

import javax.swing.JTextArea;

/**
 * The code editor, holding the script's text.
 */
public class CodeEditorView extends JTextArea
{

	public CodeEditorView()
	{
		// A monospaced font keeps columns lined up, which the four-column tabs rely on.
		setFont(new Font("Monospaced", Font.PLAIN, 13));
		setTabSize(4);
	}

}
