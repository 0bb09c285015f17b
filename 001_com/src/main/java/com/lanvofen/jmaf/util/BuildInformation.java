package com.lanvofen.jmaf.util;

import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class BuildInformation
{
    //
    // Members.
    //

    private String m_productName = "";
    private String m_productVersion = "";
    private String m_copyrightInfo = "";
    private String m_buildNumber = "";
    private String m_buildDate = "";

    //
    // Private helper functions.
    //

    private void assign(final String productName,
                        final String productVersion,
                        final String copyrightInfo,
                        final String buildNumber,
                        final String buildDate)
    {
        m_productName = productName;
        m_productVersion = productVersion;
        m_copyrightInfo = copyrightInfo;
        m_buildNumber = buildNumber;
        m_buildDate = buildDate;
    }

    public BuildInformation(final String productName,
                            final String productVersion,
                            final String copyrightInfo,
                            final String buildNumber,
                            final String buildDate)
    {
        // Sanity requirements.

        Debug.requireTrue(productName != null);
        Debug.requireTrue(copyrightInfo != null);
        Debug.requireTrue(buildNumber != null);
        Debug.requireTrue(buildDate != null);

        // Do the construction.

        assign(productName,
               productVersion,
               copyrightInfo,
               buildNumber,
               buildDate);
    }

    /**
     * Loads the named resource through ResourceManager and fills the fields from its keys. The
     * name must have non-blank content.
     */
    public BuildInformation(final String resourceName)
    {
        // Sanity requirements.

        Debug.requireTrue(resourceName != null && resourceName.trim().length()>0);

        // Load and assign values.

        InputStream binStream = null;
        Properties props = null;

        try
        {
            props = new Properties();
            // props.load must succeed before assign runs, so an IOException here leaves every
            // field at its empty default.
            binStream = ResourceManager.getResourceStream(resourceName);
            props.load(binStream);

            assign(props.getProperty("product.name", ""),
                   props.getProperty("product.version", ""),
                   props.getProperty("copyright.info", ""),
                   props.getProperty("build.number"),
                   props.getProperty("build.date"));
        }
        catch (IOException ex)
        {
            // The failure is logged, not rethrown, so the object is still constructed, with empty
            // fields.
            Debug.logUnwrapped(ex);
        }
    }

    //
    // Property accessers.
    //

    public final String getProductName()
    {
        return m_productName;
    }

    public final String getProductVersion()
    {
        return m_productVersion;
    }

    public final String getCopyrightInfo()
    {
        return m_copyrightInfo;
    }

    public final String getBuildNumber()
    {
        return m_buildNumber;
    }

    public final String getBuildDate()
    {
        return m_buildDate;
    }

    //
    // Object state overrides.
    //

    @Override
    public final String toString()
    {
        return "=> " + m_productName + ", " + m_copyrightInfo + ", " +
               "Build " + m_buildNumber + " of " + m_buildDate + " <=";
    }
}
