package com.lanvofen.livecharts.dialogs;

import static org.junit.Assert.assertEquals;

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
}
