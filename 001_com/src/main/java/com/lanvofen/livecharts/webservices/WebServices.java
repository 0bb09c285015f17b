/*
 * Sends a SoapDocument as an HTTP POST and parses the reply into another SoapDocument. The timeout
 * and an optional cookie come from the container's initial properties, and the reply is read from
 * the input stream on 2xx and from the error stream otherwise. A Fault reply becomes SoapFault, a
 * non-2xx reply without a fault becomes a SoapException holding the document, and any other
 * failure is wrapped with the raw reply text.
 */
package com.lanvofen.livecharts.webservices;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.XMLUtil;
import com.lanvofen.util.common.CommonUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebServices {
    private static final Logger logger = Logger.getLogger(WebServices.class);

    /**
     * Milliseconds, where -1 means not read yet; after the first request it holds the configured
     * value, and 0 means no timeout is set.
     */
    private static int timeout = -1;

    public static SoapDocument sendRequest(URL url, SoapDocument soapRequest, String soapAction) throws SoapException {
        String responseAsString = null;

        try {

            String requestMethod = soapRequest.getInnerElement().getLocalName();
            logger.info("Web Service Request: " + requestMethod);

            if (logger.isTraceEnabled()) {
                logger.trace("Request Soap Document:\n" + XMLUtil.documentToString(soapRequest.getDomDocument(), true));
            }

            // timeout is configured in seconds
            if (timeout == -1) {
                // For example webservices.timeout=30 gives 30000 ms, while an absent property
                // gives 0, which leaves the connection's defaults in place.
                timeout = LiveChartState.getInstance().getLcPadContainer().getInitialProperties().
                        getInt("webservices.timeout", 0) * 1000;
            }

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            if (timeout > 0) {
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
            }

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");

            String cookie = LiveChartState.getInstance().getLcPadContainer().getInitialProperties().
                    getProperty("webservices.cookie", "");

            if (!CommonUtils.isEmpty((Object) cookie)) {
                connection.setRequestProperty("Cookie", cookie);
            }

            if (soapAction != null) {
                // The action is sent wrapped in double quotes; with a null action the header is
                // left out.
                connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            }

            PrintWriter requestWriter = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            // println writes the envelope serialized by toString followed by a line separator;
            // closing the writer sends the body before the response code is read.
            requestWriter.println(soapRequest);
            requestWriter.close();

            int responseCode = connection.getResponseCode();
            logger.debug("response code = " + responseCode);

            // Any 2xx counts as success; the body is parsed even on failure, because a SOAP fault
            // usually arrives with an error status.
            boolean ok = responseCode >= 200 && responseCode < 300;

            InputStream stream = ok ? connection.getInputStream() : connection.getErrorStream();

            StringBuilder responseBuffer = new StringBuilder();
            Reader reader = new InputStreamReader(stream, "UTF-8");

            char buffer[] = new char[4096];
            int bufferCount;

            while ((bufferCount = reader.read(buffer)) != -1) {
                responseBuffer.append(buffer, 0, bufferCount);
            }

            stream.close();

            responseAsString = responseBuffer.toString();

            logger.info("Response received for: " + requestMethod);

            SoapDocument soapResponse = new SoapDocument(responseAsString);

            if (logger.isTraceEnabled()) {
                logger.trace("Response Soap Document:\n" + XMLUtil.documentToString(soapResponse.getDomDocument(), true));
            }

            // The fault check runs before the status check, so a fault is reported as SoapFault
            // whatever the status.
            if (soapResponse.isFault())
                throw new SoapFault(soapResponse);

            if (!ok)
                throw new SoapException("Http Result Code is not OK!",
                        soapResponse);

            return soapResponse;
        } catch (SoapException e) {
            // SoapExceptions, faults included, are rethrown unchanged after logging any response
            // text they hold.
            if (e.getWebServiceResponse() != null) {
                logger.error("Invalid response document:\n" + e.getWebServiceResponse());
            }
            throw e;
        } catch (Exception e) {
            // Other failures, such as I/O or parse errors, are wrapped; responseAsString is still
            // null if the failure came before the reply was fully read.
            if (responseAsString != null) {
                logger.error("Invalid response document:\n" + responseAsString);
            }
            throw new SoapException(e, responseAsString);
        }
    }
}
