/*
 * Checks a password against a PasswordConfigurations and returns localized error messages. The
 * constructor turns each character-count rule into an anchored lookahead pattern. validate runs
 * the length, lowercase, uppercase, special and numeric checks in that order, each appending
 * messages from the api_resources bundle to one list. The returned array therefore keeps that
 * order and is empty when every check passes. A count of zero or less skips its check, and a count
 * of exactly 1 selects the singular message key.
 */
package com.peltalor.api.japi.server;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does password validations.
 */
public class PasswordValidator implements PasswordRuleChecker {

    private static ResourceBundle uiBundle = ResourceBundle.getBundle("com.peltalor.api.api_resources");
    
    /**
     * Used only in the message added when the special-character check fails; the special pattern
     * itself counts any non-word character.
     */
    private static char[] ALLOWED_SPECIAL_CHARACTERS = {

            '@', '*', '#', '$', '!', '\"', '}', '{', '/', '%', '^', '&', ']', '[', '-', '\'', '_', '+', '=', ')',
            '(', ',', '\\', '.', '~', '|', '<', '>', '?',

    };
    

    private PasswordConfigurations config;
    
    private String numericRegex;
    
    private String specialRegex;
    
    private String upperRegex;
    
    private String lowerRegex;
    private Pattern numericPattern;
    
    private Pattern specialPattern;
    
    private Pattern upperPattern;
    
    private Pattern lowerPattern;
   

    public PasswordValidator(PasswordConfigurations configurations){
		this.config = configurations;
        // Counts are read once here, so later setter calls on the configuration do not change
        // these patterns. Example: a numeric count of 2 gives \A(?=(\S*[0-9]){2,}). It matches
        // when at least two digits appear before the first whitespace, since neither \S* nor [0-9]
        // can match whitespace.
        this.numericRegex = "\\A(?=(\\S*[0-9]){" + configurations.getNumericCount() + ",})";
        this.specialRegex = "\\A(?=(\\S*[\\W]){" + configurations.getSpecialCount() + ",})";
        this.upperRegex = "\\A(?=(\\S*[A-Z]){" + configurations.getUpperCaseCount() + ",})";
        this.lowerRegex = "\\A(?=(\\S*[a-z]){" + configurations.getLowerCaseCount() + ",})";
        
        this.numericPattern = Pattern.compile(numericRegex);
        this.specialPattern = Pattern.compile(specialRegex);
        this.upperPattern = Pattern.compile(upperRegex);
        this.lowerPattern = Pattern.compile(lowerRegex);
	}
	
    @Override
    public String[] validate(String pw) {
        List<String> errs = new ArrayList<>();
        checkLength(pw, errs);
        checkLowerCase(pw, errs);
        checkUpperCase(pw, errs);
        checkSpecial(pw, errs);
        checkNumeric(pw, errs);
        
        return errs.toArray(new String[errs.size()]);
    }
    
    private void checkLowerCase(String pw, List<String> errs){
        if(config.getLowerCaseCount() > 0){
            Matcher matcher = this.lowerPattern.matcher(pw);
            
            // lookingAt applies the pattern only from the start of the input. The lookahead
            // consumes nothing, so success means enough lowercase letters were found from the
            // start.
            if(matcher.lookingAt() == false){
                if(config.getLowerCaseCount() == 1){
                    errs.add(MessageFormat.format(uiBundle.getString("PasswordLowercaseSingleCharFailed"), 1));
                }else{
                    errs.add(MessageFormat.format(uiBundle.getString("PasswordLowercaseCharFailed"), config.getLowerCaseCount()));
                }
               
            }
        }
    }
    
    private void checkNumeric(String pw, List<String> errs){
        if(config.getNumericCount() > 0){
            Matcher matcher = this.numericPattern.matcher(pw);
            
            if(matcher.lookingAt() == false){
                if(config.getNumericCount() == 1){
                    errs.add(MessageFormat.format(uiBundle.getString("PasswordNumericSingleCharFailed"), 1));
                }else{
                    errs.add(MessageFormat.format(uiBundle.getString("PasswordNumericCharFailed"), config.getNumericCount()));
                }
               
            }
        }
    }
    
    private void checkSpecial(String pw, List<String> errs){
        if(config.getSpecialCount() > 0){
            Matcher matcher = this.specialPattern.matcher(pw);
            
            if(matcher.lookingAt() == false){
               
                if(config.getSpecialCount() == 1){
                    errs.add(MessageFormat.format(uiBundle.getString("PasswordSpecialSingleCharFailed"), 1));
                }else{
                    errs.add(MessageFormat.format(uiBundle.getString("PasswordSpecialCharFailed"), config.getSpecialCount()));
                }
                
                // A second entry listing the allowed characters follows, so a failed special check
                // adds two messages.
                errs.add(MessageFormat.format(uiBundle.getString("PasswordAllowedSpecialChars"), String.valueOf(ALLOWED_SPECIAL_CHARACTERS)));
                    
            }
        }
    }
    
    private void checkUpperCase(String pw, List<String> errs){
        if(config.getUpperCaseCount() > 0){
            Matcher matcher = this.upperPattern.matcher(pw);
            
            if(matcher.lookingAt() == false){
                
                if(config.getUpperCaseCount() == 1){
                    errs.add(MessageFormat.format(uiBundle.getString("PasswordUppercaseSingleCharFailed"), 1));
                }else{
                    errs.add(MessageFormat.format(uiBundle.getString("PasswordUppercaseCharFailed"), config.getUpperCaseCount()));
                }
               
            }
        }
    }
    
    private void checkLength(String pw, List<String> errs){
    	
    	// Example: a minimum of 6 and "abc" add the plural message with 6. A minimum of 1 fails
    	// only for an empty string and uses the singular key.
    	if(pw.length() < config.getMinLength()) {
    		if(config.getMinLength() == 1) {
    			errs.add(MessageFormat.format(uiBundle.getString("PasswordMinimumLengthSingleCharFailed"), 1));
    		}else {
    			errs.add(MessageFormat.format(uiBundle.getString("PasswordMinimumLengthFailed"), config.getMinLength()));
    		}
    	}
    	// A maximum of 0 disables the upper limit; the message receives both the minimum and the
    	// maximum as arguments.
    	if(config.getMaxLength() > 0 &&  pw.length() > config.getMaxLength()){
            errs.add(MessageFormat.format(uiBundle.getString("PasswordLengthFailed"), config.getMinLength() ,config.getMaxLength()));
        }
    }
    
    /**
     * Appends each message directly after the PasswordNotAccepted text with no separator; with no
     * arguments, only that text is returned.
     */
    public static String combineMessages(String ... msgs) {
        StringBuilder combinedMessage = new StringBuilder(uiBundle.getString("PasswordNotAccepted"));
        
        for(String s : msgs) {
            combinedMessage.append(s);
        }
        return combinedMessage.toString();
    }
    
   
}
