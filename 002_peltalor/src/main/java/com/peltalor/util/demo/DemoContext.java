/*
 * Answers demo and licence questions through one enum constant, deriving every answer from
 * Config.isDemo and LicenceInfo.NONE. isDemo, isDemoMode, isActive and isLicenceRequired all give
 * the same answer, so they change together when the edition does.
 */
package com.peltalor.util.demo;

import com.peltalor.util.config.Config;
import com.peltalor.util.license.LicenceInfo;

import java.util.UUID;

/**
 * State of the demo edition (see Config.isDemo) and its licence.
 * <p>
 * The licence check stays in force: this code holds no licence key, no key format and no demo
 * password. Every key is refused, the licence counts as expired, and the demo password is a
 * random value made for each run that nobody knows, so no password matches it.
 */
public enum DemoContext {
	INSTANCE;

	/**
	 * Made once when the enum loads, so it stays fixed for the run and differs between runs.
	 */
	private final String demoPassword = UUID.randomUUID().toString();

	public boolean isDemo() {
		return Config.isDemo();
	}

	public boolean isDemoMode() {
		return isDemo();
	}

	/**
	 * Whether demo behaviour (such as demo price texts) is in effect.
	 */
	public boolean isActive() {
		return isDemo();
	}

	/**
	 * The demo edition needs a licence.
	 */
	public boolean isLicenceRequired() {
		return isDemo();
	}

	public LicenceInfo getLicence() {
		return LicenceInfo.NONE;
	}

	public boolean isExpired() {
		// NONE always reports -1 days, so this is always true.
		return getLicence().getDaysRemaining() < 0;
	}

	/**
	 * Checks a licence key and returns whether a licence is still required. No key is accepted,
	 * so a licence stays required in the demo edition.
	 */
	public boolean checkLicence(String key) {
		// The key is not read; the result is true in the demo edition and false otherwise.
		return isLicenceRequired();
	}

	public String getDemoPassword() {
		return demoPassword;
	}
}
