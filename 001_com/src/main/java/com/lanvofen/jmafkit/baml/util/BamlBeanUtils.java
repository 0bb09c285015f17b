package com.lanvofen.jmafkit.baml.util;

import com.lanvofen.jmaf.baml.BamlErrorInfo;
import com.lanvofen.jmaf.baml.BamlOperationStatus;
import com.lanvofen.logging.Logger;

import java.util.List;

public class BamlBeanUtils {
	
	private static final Logger logger = Logger.getLogger(BamlBeanUtils.class);

	/**
	 * Builds HTML with each error in bold and any exception info in a pre block. Returns null, not
	 * empty text, when there are no errors.
	 */
	public static String formatErrors(BamlOperationStatus status) {
		if (status.getErrors() != null && status.getErrors().size() > 0) {
			List<BamlErrorInfo> errors = status.getErrors();
			StringBuilder errorText = new StringBuilder();
			for (BamlErrorInfo error : errors) {
				// The <br> separator goes between entries only, so none comes before the first.
				if (errorText.length() != 0) {
					errorText.append("<br>");
				}
				errorText.append("<b>").append(error).append("</b><br>");
				
				if (error.getExceptionInfo() != null) {
					errorText.append("<pre>")
						.append(error.getExceptionInfo())
						.append("</pre><br>");
				}
			}
			return errorText.toString();	
		}
		else {
			return null;
		}
	}
}
