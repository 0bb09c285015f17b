/*
 * Builds a DefaultPasswordValidator from a server rule string and checks what validate returns. A
 * password that meets every rule gets an empty array; otherwise there is one message per broken
 * rule, with the length message first, then upper case, then digit. formatErrors turns the
 * messages into text that starts with a fixed heading.
 */
package com.peltalor.api.japi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules come from the server's rule string; the stored login preferences can only add to them
 * (a longer minimum, a digit), so the passwords here are long and carry digits.
 */
public class PasswordRulesTest {

    private static PasswordValidator validator(String rules) {
        return new DefaultPasswordValidator(
                new PasswordConfigurations.PasswordConfigurationsBuilder(rules).createPasswordConfig());
    }

    @Test
    public void passwordMeetingEveryRulePasses() {
        assertEquals(0, validator("L1U1N1S1M08X40").validate("abCD12#xyabCD12#xyab").length);
    }

    @Test
    public void eachBrokenRuleGivesItsMessage() {
        // The expected messages below tie M30 and X40 to the 30 to 40 length bounds, and U2 to two
        // upper case letters.
        PasswordValidator v = validator("L1U2N1S0M30X40");
        // too short, one upper case letter instead of two, no digit
        String[] errors = v.validate("abcDe");
        assertEquals(3, errors.length);
        assertTrue(errors[0].contains("30"));
        assertTrue(errors[1].contains("2 upper case"));
        assertTrue(errors[2].contains("digit"));
        // too long: the message names both bounds
        String[] tooLong = v.validate("abCD12345678901234567890123456789012345678");
        assertEquals(1, tooLong.length);
        assertTrue(tooLong[0].contains("30 to 40"));
    }

    @Test
    public void missingSpecialCharacterAlsoListsTheAllowedOnes() {
        // Under S1 alone, a long password with letters and digits still yields two messages; the
        // second is the one that lists the allowed characters.
        String[] errors = validator("S1").validate("abcdefgh12345678");
        assertEquals(2, errors.length);
        assertTrue(errors[1].contains("@"));
        assertTrue(DefaultPasswordValidator.formatErrors(errors).startsWith("The password was not accepted:"));
    }
}
