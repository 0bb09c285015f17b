/*
 * Uploads an audit session as a multipart POST to uploadAuditSession.do under the configured
 * server, then checks the server's reply. The session's store string is compressed, a checksum of
 * the compressed bytes is sent with it, and the server must answer with the same checksum as
 * decimal text. A missing server value, an IO error or a bad or mismatched reply ends in an
 * AuditSessionSendingException.
 */
package com.lanvofen.livecharts.audit;

import com.lanvofen.livecharts.applets.CompressionUtil;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AuditSessionSender {

    /**
     * Read once when the sender is built, from audit.send with a default of false; this is
     * separate from audit.enabled, which AuditManager checks.
     */
    boolean enabled = LiveChartState.getInstance().getLcPadContainer()
            .getDefaultSessionProperties().getBoolean("audit.send", false);

    /**
     * Taken from audit.server and possibly empty. send checks it before connecting and appends a
     * trailing slash to it in place.
     */
    String serverUrl = LiveChartState.getInstance().getLcPadContainer()
            .getDefaultSessionProperties().getProperty("audit.server");


    /**
     * Sends a session to servlet
     */
    public void send(final LCSessionProperties session) throws AuditSessionSendingException {
        // With sending off, send returns normally, and the caller clears the
        // session as if it had been delivered.
        if (!enabled) {
            return;
        }

        if (CommonUtils.isEmpty((Object) serverUrl)) {
            throw new AuditSessionSendingException("Web server not defined!");
        }

        String propertiesString = session.toStoreString();
        try {
            if (CommonUtils.isEmpty((Object) serverUrl)) {
                throw new AuditSessionSendingException("Web server not defined!");
            }
            // validate url
            if (!serverUrl.endsWith("/")) {
                // The change persists in the field. For example, a value ending in audit becomes
                // audit/ before uploadAuditSession.do is appended.
                serverUrl = serverUrl + "/";
            }

            // connect
            URL url = new URL(serverUrl + "uploadAuditSession.do");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            // Each part opens with two dashes and this boundary, and the body ends with the
            // boundary followed by two more dashes.
            String boundary = "****-**";
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data;" + "boundary=" + boundary);
            DataOutputStream post = new DataOutputStream(
                    connection.getOutputStream());
            // String.getBytes with no argument uses the platform default charset.
            byte[] source = propertiesString.getBytes();
            byte[] bytes = CompressionUtil.deflate(source);
            // The checksum covers the compressed bytes, not the original text.
            long checkSum = CompressionUtil.crc32(bytes);
            post.writeBytes("--" + boundary + "\r\n");
            post.writeBytes("Content-Disposition: form-data; " +
                    "name=\"auditsession\"; " +
                    "filename=\"auditsession\"\r\n");
            post.writeBytes("\r\n");
            post.write(bytes);
            post.writeBytes("\r\n");
            post.writeBytes("--" + boundary + "\r\n");
            post.writeBytes("Content-Disposition: form-data; " +
                    "name=\"checksum\"; " +
                    "filename=\"cheksum\"\r\n");
            post.writeBytes("\r\n");
            // writeLong sends the checksum as 8 big-endian binary bytes, while the reply is read
            // back as decimal text.
            post.writeLong(checkSum);
            post.writeBytes("\r\n");
            post.writeBytes("--" + boundary + "--" + "\r\n");
            post.flush();
            post.close();

            // receive
            String serverCRC;
            BufferedReader is = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            // The first line must be the checksum in decimal. A non-numeric line is reported
            // as a sending failure.
            serverCRC = is.readLine();
            is.close();

            if (serverCRC == null) {
                throw new AuditSessionSendingException("Missing CRC from server");
            }
            long parsedCRC;
            try {
                parsedCRC = Long.parseLong(serverCRC);
            } catch (NumberFormatException e) {
                throw new AuditSessionSendingException("Invalid CRC from server");
            }
            // The reply is accepted only if it equals the checksum computed before sending.
            if (checkSum != parsedCRC) {
                throw new AuditSessionSendingException("Checksums do not match");
            }
        } catch (IOException e) {
            // IO failures are wrapped so callers handle a single exception type; AuditManager only
            // logs it.
            throw new AuditSessionSendingException(e);
        }
    }

}
