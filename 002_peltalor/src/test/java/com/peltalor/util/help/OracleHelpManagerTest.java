/*
 * Enables help for the topic "orders" on a button, using the help set found on the test classpath,
 * then clicks the button and scans every showing frame for one whose first content component is a
 * label starting with "Help topic orders ". Any such frame that is showing satisfies the check.
 */
package com.peltalor.util.help;

import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Test;

/**
 * A help button shows the topic it was enabled with.
 */
public class OracleHelpManagerTest {

	@Test
	public void theHelpButtonShowsItsTopic() {
		OracleHelpManager help = new OracleHelpManager(getClass().getClassLoader().getResource(HelpSets.FOLDER + "help.hs"), () -> null);
		JButton button = new JButton("Help");
		assertTrue(help.enableHelpOnButton(button, "orders"));

		button.doClick();
		boolean shown = false;
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f instanceof JFrame && ((JFrame) f).getContentPane().getComponentCount() > 0
					&& ((JLabel) ((JFrame) f).getContentPane().getComponent(0)).getText().startsWith("Help topic orders "))
				shown = true;
		assertTrue(shown);
	}
}
