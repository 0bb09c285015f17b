/*
 * Attaches context-sensitive help from an Oracle Help helpset to Swing components. Both
 * constructors call loadHelpSet, which fills the two shared fields: the loaded book and a
 * CSHManager bound to a help window. Enabling registers a component with a topic id and shows that
 * topic on a button click or, for other JComponents, on the F1 or Help key. A null book marks a
 * failed load, and then enabling returns false and registers nothing.
 */
package com.peltalor.util.help;

import com.peltalor.swingext.IconSource;
import com.peltalor.util.Dispatcher;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import oracle.help.CSHManager;
import oracle.help.Help;
import oracle.help.library.Book;
import oracle.help.library.helpset.HelpSet;

import org.apache.log4j.Logger;

public class OracleHelpManager implements HelpManager {

	private static final Logger logger = Logger.getLogger(HelpManager.class);
	
	private CSHManager cshManager;
	private Book helpBook;
	private IconSource iconSource;
	
	public OracleHelpManager(String helpFileName, IconSource iconSource) {
		try {
			this.iconSource = iconSource;
			// loadHelpSet reports its own failures, so this catch covers errors raised before it,
			// such as in the resource lookup.
			URL url = getClass().getClassLoader().getResource(helpFileName);
			loadHelpSet(url);
		} catch (Exception e) {
			logger.error(e.getMessage());
			Dispatcher.showError("Unable to find help file " + helpFileName,
					"HELP");
		}
	}
	
	public OracleHelpManager(URL helpSetUrl, IconSource iconSource) {
		this.iconSource = iconSource;
		loadHelpSet(helpSetUrl);
	}

	@Override
	public boolean enableHelpOnButton(final AbstractButton button, String helpId) {
		if (helpBook == null) {
			return false;
		}
		cshManager.addComponent(button, helpId, true, false);
		// Each call adds another listener, so enabling the same button twice shows the topic twice
		// per click.
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				try {
					// Shows the topic registered for this button above.
					cshManager.showHelpForComponent(button);
				} catch (Exception e1) {
					logger.error(e1.getMessage());
				}
			}
		});
		return true;
	}

	@Override
	public boolean enableHelp(Component component, String helpId) {
		if (helpBook == null) {
			return false;
		}
		// Only JComponents can take key bindings; other components are registered with the manager
		// but get no F1 or Help key.
		if (component instanceof JComponent) {
			registerKeyboardHelp((JComponent) component);
		}
		cshManager.addComponent(component, helpId, true, false);
		return true;
	}

	@Override
	public void disableHelp(Component component) {
		// Null when loading failed before the manager was built; nothing can have been registered
		// then.
		if (cshManager == null) {
			return;
		}
		cshManager.removeComponent(component);
	}

	@SuppressWarnings("deprecation")
	private void loadHelpSet(URL helpSetUrl) {
		try {
			// helpBook is assigned before the window and manager are built, so a later failure in
			// this block resets it to null in the catch.
			helpBook = new HelpSet(helpSetUrl);
			Help helpWindow = new Help(true, true, true);
			helpWindow.setIconImage(iconSource.getImage());
			cshManager = new CSHManager(helpWindow);
			cshManager.setDefaultBook(helpBook);
			cshManager.addBook(helpBook, true);
		} catch (Exception e1) {
			// Resetting the book is what makes the enable methods refuse to register components
			// after any failure in the block above.
			helpBook = null;
			e1.printStackTrace();
			System.out.println("helpSetUrl.getPath() :" + helpSetUrl.getPath());
			System.out.println("helpSetUrl.getFile() :" + helpSetUrl.getFile());
			logger.error(e1.getMessage());
			Dispatcher.showError("Unable to find help file " + helpSetUrl, "HELP");
		}
	}
	
	private class KeyBoardHelpAction implements ActionListener {
		public void actionPerformed(ActionEvent ev) {
			JComponent component = (JComponent) ev.getSource();
			try {
				cshManager.showHelpForComponent(component);
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}
	}

	private void registerKeyboardHelp(JComponent component) {
		KeyBoardHelpAction keyBoardHelpAction = new KeyBoardHelpAction();
		// This binding fires while focus is on this component or anything inside it.
		component.registerKeyboardAction(keyBoardHelpAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_HELP, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		component.registerKeyboardAction(keyBoardHelpAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}


}
