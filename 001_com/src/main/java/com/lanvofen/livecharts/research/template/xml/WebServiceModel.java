/*
 * Makes an "xml" model definition for each key on the fly, so XMLRootModel's lookup creates and
 * loads a provider for any key, configured or not.
 */
package com.lanvofen.livecharts.research.template.xml;

import com.lanvofen.livecharts.research.template.ModelInfo;

/**
 * The "webservice" model: each key names a service of the web server, as in
 * ${webservice.earnings.quarter}. The service is asked for the symbol with the session's
 * credentials and its XML reply is the key's model.
 */
public final class WebServiceModel extends XMLRootModel {
    public static final String modelType = "webservice";

    public WebServiceModel(String symbol) {
        super(symbol);
    }

    @Override
    protected ModelInfo getModelInfo(String key) {
        ModelInfo info = new ModelInfo(key);
        info.setType("xml");
        // The key itself is the service path: the key earnings gives
        // earnings?symbol={symbol}&username=..., and setUseSymbol has the provider fill {symbol}
        // with its own symbol.
        info.setUrl(key + "?symbol={symbol}&username={username}&key={key}&cbid={cbid}&domain={domain}");
        info.setUseSymbol(true);
        return info;
    }

    @Override
    public String getModelType() {
        return modelType;
    }
}
