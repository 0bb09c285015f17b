/*
 * Stores session properties on the web server named by the PARAM_WEB_SERVER parameter, with the
 * user name, password and cobrand id taken from LiveChartState parameters. load posts a
 * form-encoded read request to the persistence endpoint and parses an ok: reply, which may be a
 * base64, deflated VERSION2 image. save posts the deflated hierarchical text as multipart data to
 * the multipartpersistence endpoint, with its CRC32 and a short per-workspace summary. The two
 * posting helpers report failure as a string starting with error: instead of throwing. load and
 * save turn that string into LCPersistenceManagerException.
 */
package com.lanvofen.livecharts;

import com.lanvofen.livecharts.applets.CompressionUtil;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Base64;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.StringInputStream;
import com.lanvofen.util.struct.LCSessionProperties;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class LCServerPresistenceManager extends LCPersistenceManager {

    private static final Logger logger = Logger.getLogger(LCServerPresistenceManager.class);
    private LiveChartState chartState;

    public LCServerPresistenceManager(LiveChartState chartState) {
        this.chartState = chartState;
    }

    /**
     * Writes the multipart body by hand. It returns ok only when the server sends a crc: line
     * equal to the CRC32 of the compressed session; every other outcome returns a string starting
     * with error:. The version and checksum parts are raw 8-byte big-endian longs from writeLong,
     * not text.
     */
    private String postMultipartPersistence(final String username,
            final String password,
            final String cobrandId,
            final String properties,
            final String state) {
        StringBuffer accumulator = null;
        try {

            String webServerURL = chartState.getParameter("PARAM_WEB_SERVER");
            if (CommonUtils.isEmpty((Object) webServerURL)) {
                return "error:No web server available!";
            }
            if (!webServerURL.endsWith("/")) {
                // Appends a slash so that, for example, a base ending in /app gives
                // /app/multipartpersistence rather than /appmultipartpersistence.
                webServerURL += "/";
            }
            final URL url = new URL(webServerURL + "multipartpersistence");

            final HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setDoInput(true);
            urlc.setDoOutput(true);
            urlc.setUseCaches(false);

            urlc.setRequestMethod("POST");
            urlc.setRequestProperty("Connection", "Keep-Alive");
            // The boundary declared here must match the delimiter lines written below; only the
            // final delimiter carries the two extra trailing dashes.
            urlc.setRequestProperty("Content-Type", "multipart/form-data;boundary=****-**");

            final DataOutputStream out = new DataOutputStream(urlc.getOutputStream());
            out.writeBytes("--****-**\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"version\"; filename=\"version\"\r\n");
            out.writeBytes("\r\n");
            out.writeLong(2);
            out.writeBytes("\r\n");
            out.writeBytes("--****-**\r\n");

            out.writeBytes("Content-Disposition: form-data; name=\"username\"; filename=\"username\"\r\n");
            out.writeBytes("\r\n");
            // writeBytes writes only the low eight bits of each char, so these strings go out
            // unencoded as one byte per character.
            out.writeBytes(username);
            out.writeBytes("\r\n");
            out.writeBytes("--****-**\r\n");

            out.writeBytes("Content-Disposition: form-data; name=\"password\"; filename=\"password\"\r\n");
            out.writeBytes("\r\n");
            out.writeBytes(password);
            out.writeBytes("\r\n");
            out.writeBytes("--****-**\r\n");



            out.writeBytes("Content-Disposition: form-data; name=\"cbid\"; filename=\"cbid\"\r\n");
            out.writeBytes("\r\n");
            out.writeBytes(cobrandId);
            out.writeBytes("\r\n");


            // The checksum covers the deflated bytes rather than the text, because those are the
            // bytes sent and then compared with the crc: reply.
            byte[] compressed = CompressionUtil.deflate(properties.getBytes());
            final long crc32 = CompressionUtil.crc32(compressed);
            out.writeBytes("--****-**\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"session\"; filename=\"session\"\r\n");
            out.writeBytes("\r\n");
            out.write(compressed);
            out.writeBytes("\r\n");

            out.writeBytes("--****-**\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"checksum\"; filename=\"cheksum\"\r\n");
            out.writeBytes("\r\n");
            out.writeLong(crc32);
            out.writeBytes("\r\n");

            out.writeBytes("--****-**\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"shortdata\"; filename=\"shortdata\"\r\n");
            out.writeBytes("\r\n");
            logger.info("short data: " + state);
            out.writeBytes(state);
            out.writeBytes("\r\n");
            out.writeBytes("--****-**--\r\n");

            out.flush();
            out.close();

            logger.info("Reading response now...");
            // Get response data.
            String str = null;
            final BufferedReader rd = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
            accumulator = new StringBuffer();
            // Stops at the first line starting with crc:. Earlier lines are kept only for the
            // error log, and a reply that ends without such a line leaves str null.
            while (null != (str = rd.readLine())) {
                logger.info("Read line: " + str);
                accumulator.append(str);
                accumulator.append("\n");
                if (str.startsWith("crc:")) break;
            }
            if (str == null) {
                rd.close();
                return "error: missing crc from server";
            }
            // Drops the four-character crc: prefix. A non-numeric value makes parseLong throw,
            // which the catch below turns into an error string.
            final String crc = str.substring(4);
            logger.info("Received crc from server: " + crc);
            if (crc32 != Long.parseLong(crc)) {
                rd.close();
                logger.warn("Checksums do not match");
                return "error:checksums do not match";
            }


            rd.close();
            logger.info("Ok");
            return "ok";
        } catch (Exception e) {
            logger.error("result = " + accumulator, e);
            return "error:" + e.getMessage();
        }
    }

    /**
     * Sends already URL-encoded form data and returns the whole reply body read as ASCII. It
     * returns an error: string when the server parameter is empty or any connection or I/O step
     * throws.
     */
    private String postPersistenceRequest(final String data) {
        String result = null;
        try {

            String webServerURL = chartState.getParameter("PARAM_WEB_SERVER");
            if (CommonUtils.isEmpty((Object) webServerURL)) {
                return "error:No web server available!";
            }
            if (!webServerURL.endsWith("/")) {
                webServerURL += "/";
            }
            final URL url = new URL(webServerURL + "persistence");

            final URLConnection urlc = url.openConnection();
            urlc.setDoInput(true);
            urlc.setDoOutput(true);
            urlc.setUseCaches(false);
            urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            final DataOutputStream out = new DataOutputStream(urlc.getOutputStream());
            out.writeBytes(data);
            out.flush();
            out.close();

            final InputStream is = urlc.getInputStream();

            // Read the content of the stream into an output buffer.
            final Writer writer = new StringWriter();
            final char buffer[] = new char[4096];
            final Reader reader = new BufferedReader(new InputStreamReader(is, "ASCII"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }

            is.close();
            result = writer.toString();

            return result;
        } catch (Exception e) {
            logger.error("result = " + result, e);
            return "error:" + e.getMessage();
        }
    }

    @Override
    public final void load(final LCSessionProperties props) {

        try {
            // URL-encoded because these values go into a form body; the multipart save path writes
            // them unencoded.
            final String username = URLEncoder.encode(
                    chartState.getParameter("PARAM_USERNAME"), "ISO-8859-1");
            final String password = URLEncoder.encode(
                    chartState.getParameter("PARAM_PASSWORD"), "ISO-8859-1");
            final String cobrandId = URLEncoder.encode(
                    chartState.getParameter("PARAM_COBRAND_ID"), "ISO-8859-1");


            final long start = System.currentTimeMillis();
            // The version field carries the same #VERSION2; tag that the reply body is checked for
            // below.
            String data = "action=read&username=" + username + "&password=" + password + "&cbid=" + cobrandId
                    + "&version=" + CommonUtils.urlEncode("#VERSION2;");
            final String result = postPersistenceRequest(data);
            logger.info("Downloading user workspace in " + (System.currentTimeMillis() - start)
                    + " milliseconds, total " + result.length() + " bytes.");

            if (result.startsWith("ok:")) {
                final String sessionStr = result.substring("ok:".length());
                try {
                    final String sessionImage = sessionStr;
                    final LCSessionProperties loaded;
                    // A VERSION2 body such as ok:#VERSION2;<base64> loses both prefixes and is
                    // then base64-decoded, inflated and read as ASCII before parsing. Without the
                    // tag, the text after ok: is parsed as plain properties.
                    if (sessionImage != null && sessionImage.startsWith("#VERSION2;")) {
                        logger.info("Incoming workspace is VERSION2.");
                        final long b642text = System.currentTimeMillis();
                        final byte[] workspaceImage = Base64.decode(sessionImage.substring("#VERSION2;".length()));
                        final String thawedSession = new String(CompressionUtil.inflate(workspaceImage), "ASCII");
                        logger.info("Decoding and decompressing " + sessionImage.length() + " characters in "
                                + (System.currentTimeMillis() - b642text) + " millis.");
                        final long text2props = System.currentTimeMillis();
                        loaded = new LCSessionProperties(new StringInputStream(thawedSession), true);
                        logger.info("Creating properties instance in " + (System.currentTimeMillis() - text2props) + " millis.");
                    } else {
                        loaded = new LCSessionProperties(new StringInputStream(sessionImage));
                    }
                    lastPersisted = loaded;
                    LCProperties.removeTransientKeys(lastPersisted);
                    pruneStaleEntries(props);
                    props.putAll(lastPersisted);
                } catch (Exception e) {
                    throw new LCPersistenceManagerException(e);
                }
            } else if (result.startsWith("error:")) {
                throw new LCPersistenceManagerException(result.substring("error:".length()));
            }
        } catch (Exception e) {
            // This catch also receives the exceptions thrown above, so callers get them wrapped
            // once more as the cause.
            throw new LCPersistenceManagerException(e);

        }
    }

    @Override
    public final void save(final LCSessionProperties props) {
        try {
            final String sessionData = props.toHierarchicalString();
            String result = postMultipartPersistence(
                    chartState.getParameter("PARAM_USERNAME"),
                    chartState.getParameter("PARAM_PASSWORD"),
                    chartState.getParameter("PARAM_COBRAND_ID"),
                    sessionData,
                    buildStateString(props));
            if (result.startsWith("error:")) {
                throw new LCPersistenceManagerException(result.substring("error:".length()));
            }
        } catch (Exception e) {
            throw new LCPersistenceManagerException(e);
        }

        lastPersisted = props.copy();
    }

    @Override
    public LCSessionProperties getLastPersistedProperties() {
        return lastPersisted;
    }

    /**
     * Builds the short summary: the workspace count, and for each workspace i its name and panel
     * count as page<i>.name and page<i>.count. Any failure, such as a workspace with no layout
     * entry, gives count=0 instead of aborting the save.
     */
    private static String buildStateString(final LCSessionProperties props) {
        try {
            final LCSessionProperties stateProps = new LCSessionProperties();
            //copy required properties

            final int wrkspcCount = props.getInt("wrkspc.count", 0);
            //put wrkspc count
            stateProps.put("count", Integer.toString(wrkspcCount));

            for (int i = 0; i < wrkspcCount; i++) {
                //build prefixes: page[i] and wrkspc[i]
                final String myPg = "page" + i + ".";
                final String lcPg = "wrkspc" + i + ".";
                //get the required information
                stateProps.put(myPg + "name", props.get(lcPg + "name"));
                final String layout = (String) props.get(lcPg + "layout");
                //count the ":id" entries of the layout
                final String[] panelsStr = layout.split(":id");
                stateProps.put(myPg + "count", Integer.toString(panelsStr.length - 1));
            }
            return stateProps.getPropertiesAsStateString();
        } catch (Exception e) {
            return "count=0";
        }
    }
}
