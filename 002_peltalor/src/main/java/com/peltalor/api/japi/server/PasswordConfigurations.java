/*
 * Holds password rules decoded from a compact configuration string on top of local preference
 * defaults. The builder creates an instance, whose constructor reads the minimum length and the
 * numeric requirement from the "login" preference node. It then scans the string once per
 * PasswordConfigType and passes each decoded value to the matching setter. Two setters preserve
 * preference values: the minimum length is only ever raised, and a zero numeric count is ignored.
 */
package com.peltalor.api.japi.server;

import com.peltalor.util.config.Config;

import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

public class PasswordConfigurations {
	
	private static Logger logger = Logger.getLogger(PasswordConfigurations.class);
	
	// Default settings
	public static final int DEFAULT_PASSWORD_MIN_LENGTH = 6;
    public static final String MIN_PWD_LENGTH = "minPwdLength";
    public static final String PWD_REQUIRES_ALPHA = "pwdRequiresAlpha";
    public static final String PWD_REQUIRES_NUMERIC = "pwdRequiresNumeric";

	private int maxLength;
	private int minLength;
	private int lowerCaseCount;
	private int upperCaseCount;
	private int numericCount;
	private int specialCount;
	/** Days a password stays valid, as the server last reported for the user. */
	private int passwordDuration;
	
    /** Whether password requires a number. */
    private boolean requiresNumeric;
	
	/**
	 * Read only by the constructor; the defaults 6 and false apply when the keys are absent.
	 */
	private Preferences preferences = Config.getSystemNode().node("login");
	
	private PasswordConfigurations() {
        this.minLength = preferences.getInt(MIN_PWD_LENGTH, DEFAULT_PASSWORD_MIN_LENGTH);
        this.requiresNumeric = preferences.getBoolean(PWD_REQUIRES_NUMERIC, false);
        // A requires-numeric preference sets a floor of one digit, which setNumericCount keeps
        // when the string yields 0.
        if (this.requiresNumeric) {
            this.numericCount = 1;
        }        
	}
	
	public void setPasswordDuration(int passwordDuration) {
		this.passwordDuration = passwordDuration;
	}

	public int getMaxLength() {
		return maxLength;
	}
	
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	
	public int getMinLength() {
		return minLength;
	}
	
	public void setMinLength(int minLength) {
		// Example: a preference of 6 and a decoded 4 keep 6, while a decoded 8 gives 8. A missing
		// M code decodes to 0 and so leaves the preference value.
		if(minLength > this.minLength){
			this.minLength = minLength;
		}
	}
	
	public int getLowerCaseCount() {
		return lowerCaseCount;
	}
	
	public void setLowerCaseCount(int lowerCaseCount) {
		this.lowerCaseCount = lowerCaseCount;
	}
	
	public int getUpperCaseCount() {
		return upperCaseCount;
	}
	
	public void setUpperCaseCount(int upperCaseCount) {
		this.upperCaseCount = upperCaseCount;
	}
	
	public int getNumericCount() {
		return numericCount;
	}
	
	public void setNumericCount(int numericCount) {
		if(numericCount != 0) {
			this.numericCount = numericCount;
		}
	}
	
	public int getSpecialCount() {
		return specialCount;
	}
	
	public void setSpecialCount(int specialCount) {
		this.specialCount = specialCount;
	}

	public static class PasswordConfigurationsBuilder {
		private String passwordConfigurationsStr;
		
		public PasswordConfigurationsBuilder(String passwordConfigurationsStr) {
			this.passwordConfigurationsStr = passwordConfigurationsStr;
		}
		
		/**
		 * Example "L1N2M08X20": L at index 0 reads "1", N at 2 reads "2", M at 4 reads "08" as 8,
		 * and X at 7 reads "20". S and U are absent and give 0. indexOf finds only the first
		 * occurrence of each code letter.
		 */
		public PasswordConfigurations createPasswordConfig() {
			
			PasswordConfigurations passwordConfigurations = new PasswordConfigurations();
			
			int passConfigValue = 0;
			for(PasswordConfigType passConfuig : PasswordConfigType.values()) {
				int indexOfPassConfig = this.passwordConfigurationsStr.indexOf(passConfuig.getCode());
				if(indexOfPassConfig != -1) {
					try {
						// Too few characters after the code, or non-digit text, fall back to 0 and
						// log the code, so one bad field does not stop the others from decoding.
						passConfigValue = Integer.parseInt(this.passwordConfigurationsStr.substring(indexOfPassConfig + 1, indexOfPassConfig + 1 + passConfuig.getValueLength()));
					}catch(IndexOutOfBoundsException | NumberFormatException err) {
						passConfigValue = 0;
						logger.error("Unable to get password configuration value for code : "+passConfuig.getCode());
					}
				}else {
					passConfigValue = 0;
				}
				populatePasswordConfigValues(passwordConfigurations, passConfuig, passConfigValue);
			}
			return passwordConfigurations;
		}

		private void populatePasswordConfigValues(PasswordConfigurations passwordConfigurations,
				PasswordConfigType passConfuig, int passConfigValue) {
			switch(passConfuig) {
			case LOWER_CASE_CHAR:
				passwordConfigurations.setLowerCaseCount(passConfigValue);
				break;
			case UPPER_CASE_CHARACTER:
				passwordConfigurations.setUpperCaseCount(passConfigValue);
				break;
			case NUMERIC_CHARACTER:
				passwordConfigurations.setNumericCount(passConfigValue);
				break;
			case SPECIAL_CHARACTER:
				passwordConfigurations.setSpecialCount(passConfigValue);
				break;
			case MAX_PASSWORD_LENGTH:
				passwordConfigurations.setMaxLength(passConfigValue);
				break;
			case MIN_PASSWORD_LENGTH:
				passwordConfigurations.setMinLength(passConfigValue);
				break;
			}
		}
	}
}
