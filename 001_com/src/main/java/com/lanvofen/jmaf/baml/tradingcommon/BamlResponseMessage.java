package com.lanvofen.jmaf.baml.tradingcommon;

import com.lanvofen.util.common.CommonUtils;

/**
 * Contains a message response from a quote or order request.
 */
public final class BamlResponseMessage
{
    /**
     * All three fields start null. toString supplies defaults for display type and text, but
     * getOutputType can still return null.
     */
    private BamlMessageDisplayType messageDisplayType;
    private BamlOutputType         outputType;
    private String                 messageText;
    
    /**
     * Creates a new instance.
     */
    public BamlResponseMessage()
    {
    }

    /**
     * 
     * @return How the message text is intended to be displayed to the user.
     */
    public final BamlMessageDisplayType getMessageDisplayType()
    {
        return messageDisplayType;
    }

    /**
     * Sets the message display type.
     * @param newValue The new message display type.
     */
    public final void setMessageDisplayType(BamlMessageDisplayType newValue)
    {
        messageDisplayType = newValue;
    }

    /**
     * 
     * @return The output type value.
     */
    public final BamlOutputType getOutputType()
    {
        return outputType;
    }

    /**
     * Sets the output type value
     * @param newValue The output type value.
     */
    public final void setOutputType(BamlOutputType newValue)
    {
        outputType = newValue;
    }

    /**
     * 
     * @return The message string from the response.
     */
    public final String getMessageText()
    {
        return messageText;
    }

    /**
     * Sets the message string value.
     * @param newValue New value.
     */
    public final void setMessageText(String newValue)
    {
        messageText = newValue;
    }

    /**
     * @return The display type and message text, with defaults for missing values.
     */
    @Override
    public final String toString()
    {
        // With nothing set this yields "Error: No message text". A missing display type alone
        // falls back to "Error".
        return CommonUtils.stringOrDefault(messageDisplayType, "Error") + ": " + CommonUtils.stringOrDefault((Object) messageText, "No message text");
    }
}
