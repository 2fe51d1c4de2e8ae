package solnotra.ui.components;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.UIManager;

/**
 * A button, dark by default.
 */
public class BalfButton extends JButton
{

	/**
	 * @param text the button's text
	 * @param mnemonic the key code of its mnemonic, or -1 for none
	 */
	public BalfButton(String text, int mnemonic)
	{
		super(text);
		setMnemonic(mnemonic);
		// Dark grey with white text is the default. disableDarkMode replaces both colours.
		setBackground(Color.DARK_GRAY);
		setForeground(Color.WHITE);
	}

	/**
	 * Gives the button the look and feel's own colours.
	 */
	public void disableDarkMode()
	{
		// The colours are read from the look and feel when this is called. A later change of look
		// and feel does not update them.
		setBackground(UIManager.getColor("Button.background"));
		setForeground(UIManager.getColor("Button.foreground"));
	}

}
