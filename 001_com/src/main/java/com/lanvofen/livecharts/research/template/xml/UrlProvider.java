/*
 * Builds the request URLs of the index services from query templates whose braced placeholders
 * LCUtil.buildStateUrl fills, with a new LCSessionProperties made for every call.
 */
package com.lanvofen.livecharts.research.template.xml;

import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

/**
 * URLs of the index services of the web server, with the session's credentials filled in.
 */
public class UrlProvider {

    public UrlProvider() {
    }

    /**
     * The list of supported indices: an XML reply of symbol elements with name and desc.
     */
    public String getSupportedIndicesUrl() {
        return LCUtil.buildStateUrl("idms?requestType=indices&username={username}&key={key}&cbid={cbid}&domain={domain}", new LCSessionProperties());
    }

    /**
     * The constituents of one index: an XML reply of C elements with s (symbol) and n (name).
     */
    public String getIndexConstituentsUrl(String index) {
        LCSessionProperties props = new LCSessionProperties();
        // The index is URL-encoded before it becomes the {index} value, so a character such as '&'
        // in an index name cannot split the query string.
        props.put("index", CommonUtils.urlEncode(index));
        return LCUtil.buildStateUrl("idms?requestType=constituents&username={username}&key={key}&cbid={cbid}&domain={domain}&index={index}", props);
    }
}
