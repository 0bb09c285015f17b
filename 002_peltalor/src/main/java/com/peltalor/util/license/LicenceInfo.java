/*
 * Describes a licence through one shared instance, NONE, which the private constructor makes the
 * only one.
 */
package com.peltalor.util.license;

/**
 * What is known about the demo licence. This code holds no licence: no key is read or accepted
 * and no expiry date is stored, so the licence always counts as expired.
 */
public final class LicenceInfo {

	/**
	 * The state when no licence is held: a trial that has run out.
	 */
	public static final LicenceInfo NONE = new LicenceInfo(true);

	private final boolean trial;

	private LicenceInfo(boolean trial) {
		this.trial = trial;
	}

	/**
	 * Days until the licence ends; negative when it has ended. Without a licence there are no
	 * days left.
	 */
	public long getDaysRemaining() {
		// Fixed at -1, so a caller that compares with 0, such as DemoContext.isExpired, sees an
		// expired licence.
		return -1;
	}

	public boolean isTrial() {
		return trial;
	}
}
