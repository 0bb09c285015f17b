/*
 * Runs the pre-login checks in two calls, checkAccess and checkLicence. Each returns false after
 * reporting the first failure through loginFailed, with a message from the resource bundle and the
 * code -1. checkAccess needs a non-blank user name and, outside demo mode, at least one server.
 * checkLicence applies only in demo mode.
 */
package com.peltalor.login;

import java.util.ResourceBundle;

import com.peltalor.util.config.Config;
import com.peltalor.util.demo.DemoContext;
import com.peltalor.util.license.LicenceInfo;

/**
 * Checks made before a login is sent: that the user may start a login (a user name, and outside
 * demo mode a host to send it to) and, in demo mode, that the demo licence allows it. A failed
 * check is reported through the login handler's loginFailed.
 */
class LoginValidator {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");

	private final LoginHandler loginHandler;
	private final String userName;

	LoginValidator(LoginHandler loginHandler, String userName) {
		this.loginHandler = loginHandler;
		this.userName = userName;
	}

	public boolean checkAccess() {
		// A name of only spaces counts as missing.
		if (userName == null || userName.trim().length() == 0) {
			loginHandler.loginFailed(bundle.getString("LoginNoUser"), -1);
			return false;
		}
		// In demo mode no server list is needed, so this check is skipped.
		if (!Config.isDemo() && (loginHandler.serverDetailsPanel == null || loginHandler.serverDetailsPanel.getServerCount() == 0)) {
			loginHandler.loginFailed(bundle.getString("LoginNoServer"), -1);
			return false;
		}
		return true;
	}

	/**
	 * Outside demo mode the trading host decides. In demo mode an expired licence refuses every
	 * login except the demo login, and where a licence is required the entered key must pass the
	 * demo licence check.
	 */
	public boolean checkLicence() {
		DemoContext demo = DemoContext.INSTANCE;
		if (!demo.isDemo())
			return true;
		LicenceInfo licence = demo.getLicence();
		LoginDetailsPanel details = loginHandler.loginDetailsPanel;
		// Without a login tab, the login is not treated as the demo login.
		boolean demoLogin = details != null && details.isDemoLogin();
		if (demo.isExpired() && !demoLogin) {
			// The message depends on whether the expired licence is a trial.
			loginHandler.loginFailed(bundle.getString(licence.isTrial() ? "TrialLicenseExpired" : "LicenseExpired"), -1);
			return false;
		}
		if (demo.isLicenceRequired() && !demoLogin) {
			// Without a login tab the key is null, which fails as a missing licence.
			String key = details == null ? null : details.licenceField.getText();
			if (key == null || key.trim().length() == 0 || demo.checkLicence(key.trim())) {
				loginHandler.loginFailed(bundle.getString("LicenseMissing"), -1);
				return false;
			}
		}
		return true;
	}
}
