/*
 * Holds flags computed once, when the class initializes, from the java.vendor and java.version
 * system properties. Both are read with an empty-string default, so a missing vendor makes every
 * vendor flag false.
 */
package com.lanvofen.util;

/**
 * What the running JVM is, read once from its system properties. The browser JVMs of Netscape and
 * Microsoft need privileges asserted before some calls; every other JVM has EventQueue.invokeLater
 * and, from Java 1.6 on, LCD text antialiasing.
 */
public final class JVMProperties
{
	private JVMProperties()
	{
	}

	public static final String javaVersion = System.getProperty("java.version", "");

	private static final String javaVendor = System.getProperty("java.vendor", "");

	public static final boolean isNetscape = javaVendor.indexOf("Netscape") >= 0;
	public static final boolean isNetscapeJvm = isNetscape;
	public static final boolean isNetscapeVM = isNetscape;

	public static final boolean isMicrosoft = javaVendor.indexOf("Microsoft") >= 0;
	public static final boolean isMicrosoftJvm = isMicrosoft;
	public static final boolean isMicrosoftVM = isMicrosoft;

	/** The browser JVMs post runnables through their own event queue. */
	public static final boolean useInvokeLater = !isNetscape && !isMicrosoft;

	/**
	 * Compares version strings as text, so "1.6.0" and "11" pass while "1.5.0_22" and an empty
	 * version fail.
	 */
	public static final boolean lcdTextAntialiasingSupported =
		!isMicrosoft && javaVersion.compareTo("1.6") >= 0;
}
