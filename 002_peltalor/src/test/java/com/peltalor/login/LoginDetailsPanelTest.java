/*
 * Stores password rules in the system login preferences, builds the login panel through
 * LoginHandler, and checks isPasswordAcceptable and isInputValid against those rules. Where a
 * field is rejected, the tests also check that its background is UNACCEPTABLE_COLOR.
 */
package com.peltalor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.peltalor.api.PriceFeedFactory;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.util.ApplicationType;
import com.peltalor.util.config.Config;
import com.peltalor.util.help.HelpManager;

/**
 * The password rules of the login panel come from the system "login" preferences: a minimum
 * length (after trimming), a letter and a digit; a new password must also be typed twice alike.
 */
public class LoginDetailsPanelTest {

	private static LoginDetailsPanel panel;

	@BeforeClass
	public static void buildLoginWindow() throws Exception {
		Config.init(ApplicationType.PTA, "test", "Test");
		// The rules are written before LoginHandler builds the panel.
		Preferences rules = Config.getSystemNode().node("login");
		rules.putInt("minPwdLength", 8);
		rules.putBoolean("pwdRequiresAlpha", true);
		rules.putBoolean("pwdRequiresNumeric", true);
		SessionContext.getInstance().setHelpManager(new HelpManager() {
			public boolean enableHelpOnButton(AbstractButton button, String helpId) {
				return false;
			}

			public boolean enableHelp(Component component, String helpId) {
				return false;
			}

			public void disableHelp(Component component) {
			}
		});
		final LoginHandler handler = new LoginHandler(new ArrayList<PriceFeedFactory>(), true);
		// The panel is built on the event thread; the test then reads it from the handler's
		// loginDetailsPanel field.
		EventQueue.invokeAndWait(() -> handler.createMainPanel());
		panel = handler.loginDetailsPanel;
	}

	@AfterClass
	public static void removeRules() throws Exception {
		// Removes the whole login node so its rules do not linger in the system preferences for
		// later runs.
		Config.getSystemNode().node("login").removeNode();
	}

	@Test
	public void passwordRulesFromThePreferences() {
		// Exactly 8 characters with a letter and a digit, so a length equal to the minimum passes.
		assertTrue(panel.isPasswordAcceptable("abcdefg1"));
		assertFalse("no digit", panel.isPasswordAcceptable("abcdefgh"));
		assertFalse("no letter", panel.isPasswordAcceptable("12345678"));
		// Trimming leaves abcdef1, 7 characters, one short of the minimum of 8.
		assertFalse("7 characters once trimmed", panel.isPasswordAcceptable("  abcdef1  "));
	}

	@Test
	public void newPasswordMustFollowTheRulesAndBeConfirmed() throws Exception {
		EventQueue.invokeAndWait(() -> {
			panel.userNameField.setText("TRADER1");
			panel.passwordField.setText("old-pass1");
			panel.setPasswordFieldsVisible(true);
			panel.newPasswordField.setText("newpass12");
			panel.confirmPasswordField.setText("newpass13");
		});
		// newpass13 does not match newpass12, so the input is invalid and the confirmation field
		// is marked.
		assertFalse("confirmation differs", panel.isInputValid());
		assertEquals(LoginHandler.UNACCEPTABLE_COLOR, panel.confirmPasswordField.getBackground());

		EventQueue.invokeAndWait(() -> panel.confirmPasswordField.setText("newpass12"));
		assertTrue(panel.isInputValid());
		assertEquals("newpass12", panel.getConfirmPassword());

		EventQueue.invokeAndWait(() -> {
			panel.newPasswordField.setText("short1");
			panel.confirmPasswordField.setText("short1");
		});
		// short1 has 6 characters, below the minimum of 8, so the new password field is the one
		// marked.
		assertFalse("too short", panel.isInputValid());
		assertEquals(LoginHandler.UNACCEPTABLE_COLOR, panel.newPasswordField.getBackground());
	}
}
