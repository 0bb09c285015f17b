/*
 * Wraps a native Windows helper library behind static calls that maximize a window, set a window's
 * icons and send email. initialize builds the single instance only on Windows, and that
 * constructor loads the native helper into a static field. Each call forwards to that field when
 * it is present and otherwise returns -1, false or an empty string. Calls made before initialize,
 * or off Windows, get these fallback results.
 */
package com.lanvofen.livecharts.runtime;

import com.lanvofen.logging.Logger;
import com.lanvofen.nativewindowsutility.JniNativeWindowsUtility;
import com.lanvofen.util.common.CommonUtils;

public class NativeWindowsUtility {
	private static final Logger logger = Logger
			.getLogger(NativeWindowsUtility.class);
	private static NativeWindowsUtility instance = null;
	private static JniNativeWindowsUtility jniUtility = null;

	public static void initialize() {
		// The instance == null check turns any later initialize call into a no-op once an instance
		// exists.
		if (CommonUtils.isWindowsOS() && instance == null) {
			try {
				instance = new NativeWindowsUtility();
			} catch (Exception ex) {
				logger.error("Failed to start NativeWindowsUtility", ex);
			}
		}
	}

	public static NativeWindowsUtility getInstance() {
		return instance;
	}

	private NativeWindowsUtility() {
		if (CommonUtils.isWindowsOS()) {
			// Without the native library every call below falls back to its no-library result.
			try {
				// This static field is shared by every static method, so it becomes usable only
				// after an instance has been built.
				jniUtility = new JniNativeWindowsUtility();
			} catch (Exception e) {
				logger.error("NativeWindowsUtility library not available", e);
			}
		}
	}

	/**
	 * Maximizes window with given name.
	 * 
	 * @param windowName - name of the window to maximize
	 * @return the native result, or -1 if the native utility is not available.
	 */
	public static int maximizeWindow(String windowName) {
		if (jniUtility != null) {
			return jniUtility.MaximizeWindow(windowName);
		} else {
			return -1;
		}
	}

	public static int setIcon(String windowName, String smallIconPath,
			String largeIconPath) {
		if (jniUtility != null) {
			return jniUtility.SetIcon(windowName, smallIconPath, largeIconPath);
		} else {
			return -1;
		}
	}

	public static int sendEmail(String to, String from, String subject,
			String body, String attach) {
		if (jniUtility != null) {
			return jniUtility.SendEmail(to, from, subject, body, attach);
		} else {
			return -1;
		}
	}

	/**
	 * Unlike the other calls, this is an instance method, so the caller needs getInstance(), which
	 * is null off Windows or before initialize.
	 */
	public boolean isEMError(int val) {
		if (jniUtility != null) {
			return jniUtility.SEIsError(val);
		}
		return false;
	}

	public static String getErrorDescription(int errCode) {
		if (jniUtility != null) {
			return jniUtility.SEErrorDescription(errCode);
		}
		return "";
	}
}
