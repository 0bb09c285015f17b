package com.lanvofen.jmaf.baml.common;

import com.lanvofen.jmaf.baml.BamlBaseSession;
import com.lanvofen.jmaf.baml.BamlSoapResponseBean;

/**
 * A session that provides access to data required by most portfolio pages (account information,
 * configuration data, feature enablement information).
 */
public interface BamlCommonSession extends BamlBaseSession {

    /**
     * Returns the common elements data associated with this session.
     *
     * @param forceFetch - When true, forces fetching the data again.
     */
    public BamlSoapResponseBean fetchCommonElements(boolean forceFetch);

    /**
     * Returns the status code for the common elements.
     */
    public int getStatusCode(boolean forceFetch);

}
