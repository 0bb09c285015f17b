/*
 * Checks DialogMessages against LanguageManager's bundle. A translated key is formatted with its
 * arguments. An unknown key comes back as itself, and format then appends the arguments after a
 * space. Overrides passed to LanguageManager.initialize add keys without hiding the base bundle's
 * translations.
 */
package com.lanvofen.livecharts.dialogs;

import static org.junit.Assert.assertEquals;

import com.lanvofen.util.i18n.LanguageManager;

import java.util.Properties;

import org.junit.Test;

/** The package's message facade hands keys on to LanguageManager and its message bundle. */
public class DialogMessagesTest
{
	@Test
	public void aKeyWithATranslationIsFormattedFromTheBundle()
	{
		assertEquals("Print Chart", DialogMessages.format("print.printwhat", "Chart"));
	}

	@Test
	public void aKeyWithoutATranslationGivesTheKeyItself()
	{
		assertEquals("comp.dialogs.nosuchtext", DialogMessages.getString("comp.dialogs.nosuchtext"));
		assertEquals("comp.dialogs.nosuchtext 3", DialogMessages.format("comp.dialogs.nosuchtext", 3));
	}

	@Test
	public void overridesKeepTheTranslationsOfTheBaseBundle()
	{
		Properties overrides = new Properties();
		overrides.setProperty("comp.dialogs.overridden", "Overridden");
		LanguageManager.initialize("en", overrides);
		try
		{
			assertEquals("Overridden", DialogMessages.getString("comp.dialogs.overridden"));
			assertEquals("Print Chart", DialogMessages.format("print.printwhat", "Chart"));
		}
		finally
		{
			// Runs in finally, so invalidate is called even when an assertion fails, before any
			// later test reads messages.
			LanguageManager.getInstance().invalidate();
		}
	}
}
