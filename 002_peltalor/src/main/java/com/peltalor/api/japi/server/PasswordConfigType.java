package com.peltalor.api.japi.server;

/**
 * Code letters and value widths for the rules in a password configuration string. In that string,
 * each constant's code letter is followed by that many digits: one for character counts and two
 * for length limits.
 */
public enum PasswordConfigType{
	LOWER_CASE_CHAR('L',"Minimum no of lower case characters in password.", 1),
	NUMERIC_CHARACTER('N',"Minimum no of numeric characters in password.", 1),
	SPECIAL_CHARACTER('S',"Minimum no of numeric characters in password.", 1),
	UPPER_CASE_CHARACTER('U',"Minimum no of numeric characters in password.", 1),
	MAX_PASSWORD_LENGTH('X',"Minimum no of numeric characters in password.", 2),
	MIN_PASSWORD_LENGTH('M',"Minimum no of numeric characters in password.", 2),
	;
	
	private int valueLength;
	private String description;
	private char code;
	
	private PasswordConfigType(char code,String description, int valueLength) {
		this.code = code;
		this.description = description;
		this.valueLength = valueLength;
	}

	public int getValueLength() {
		return valueLength;
	}
	
	public char getCode() {
		return code;
	}
}
