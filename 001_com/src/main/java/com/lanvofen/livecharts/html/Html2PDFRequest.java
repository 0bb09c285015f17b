/*
 * Posts one or more HTML pages to the web server's html2pdf endpoint as a multipart form and saves
 * the response body to a file. It can then show a message, open the file, or email it. The server
 * URL, login, password, cobrand id and key all come from LiveChartState parameters. All of this
 * work happens inside run, including the GUI dialogs, so the calling thread decides where the
 * request and the dialogs execute.
 */
package com.lanvofen.livecharts.html;

import com.lanvofen.jmaf.util.IOHelpers;
import com.lanvofen.livecharts.applets.CompressionUtil;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.NativeWindowsUtility;
import com.lanvofen.livecharts.utils.Desktop;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.crypto.CipherCrypto;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Component;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class Html2PDFRequest implements Runnable {
	private static final LanguageManager languageManager = LanguageManager.getInstance();
    // --------------------------------------------------------- Instance variables
    
    private Component parentComponent;
    
    /**
     * When true, a "savesucc" info dialog naming the output file is shown after the response has
     * been written.
     */
    private boolean showSaveMessage;
    
    private boolean openAfterSave;
    
    /**
     * When true, the saved file is attached to a native email whose subject is built from
     * documentName and subtitle.
     */
    private boolean emailAfterSave;
    
    /**
     * Holds the pages as Strings, one "html" form part each, sent in list order. run casts every
     * element to String, so other element types fail there with a ClassCastException.
     */
    private List htmlContents;
    
    /**
     * Receives the raw response body once the whole request has been written.
     */
    private File outputFile;
    
    private String documentName;
    
    /**
     * Appended to the email subject after a space, but only when it is non-empty.
     */
    private String subtitle;
    
    // ----------------------------------------------------------------- Constructor

    public Html2PDFRequest(boolean showSaveMessage, boolean openAfterSave, boolean emailAfterSave, Component parentComponent, String htmlContent, File outputFile, String documentName, String subtitle) {
        this.showSaveMessage = showSaveMessage;
        this.openAfterSave = openAfterSave;
        this.emailAfterSave = emailAfterSave;
        this.parentComponent = parentComponent;
        // singletonList gives a fixed one-element list, so run posts exactly one html part for
        // this constructor.
        this.htmlContents = Collections.singletonList(htmlContent);
        this.outputFile = outputFile;
        this.documentName = documentName;
        this.subtitle = subtitle;
    }

    public Html2PDFRequest(boolean showSaveMessage, boolean openAfterSave, boolean emailAfterSave, Component parentComponent, List htmlContents, File outputFile, String documentName, String subtitle) {
        this.showSaveMessage = showSaveMessage;
        this.openAfterSave = openAfterSave;
        this.emailAfterSave = emailAfterSave;
        this.parentComponent = parentComponent;
        // The list is stored as given, not copied. Changes the caller makes before run executes
        // are sent.
        this.htmlContents = htmlContents;
        this.outputFile = outputFile;
        this.documentName = documentName;
        this.subtitle = subtitle;
    }

    // --------------------------------------------------------------------- Public
    
    public final void run() {
        LiveChartState state = LiveChartState.getInstance();
        String webServerUrl = state.getParameter("PARAM_WEB_SERVER");
        
        // With no web server parameter, run returns quietly: no request is made, no file is
        // written and no message is shown.
        if (CommonUtils.isEmpty(webServerUrl)) {
            return;
        }
        
        try {
            if (CommonUtils.isEmpty(webServerUrl)) {
                throw new RuntimeException("Web server not defined!");
            }

            // Ensures exactly one slash before the endpoint name, so a base "x" yields
            // "x/html2pdf" rather than "xhtml2pdf".
            if (!webServerUrl.endsWith("/")) {
                webServerUrl += "/";
            }
            URL url = new URL(webServerUrl + "html2pdf");

            HttpURLConnection con = (HttpURLConnection)url.openConnection();

            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            // The boundary declared here must match the "--****-**" delimiter lines written below.
            // Changing one without the other breaks the form parsing on the server.
            con.setRequestProperty("Content-Type",         "multipart/form-data;boundary=****-**");

            // DataOutputStream.writeBytes keeps only the low eight bits of each char, so every
            // text field and delimiter is sent one byte per char.
            DataOutputStream out = new DataOutputStream(con.getOutputStream());

            // These values are written unchecked. A null parameter makes writeBytes throw
            // NullPointerException, which the IOException handler below does not catch.
            String login = state.getParameter("PARAM_USERNAME");
            String password = state.getParameter("PARAM_PASSWORD");
            String cbid = state.getParameter("PARAM_COBRAND_ID");
            out.writeBytes("--****-**\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"username\"; filename=\"username\"\r\n");
            out.writeBytes("\r\n");
            out.writeBytes(login);
            out.writeBytes("\r\n");
            out.writeBytes("--****-**\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"password\"; filename=\"password\"\r\n");
            out.writeBytes("\r\n");
            out.writeBytes(password);
            out.writeBytes("\r\n");
            out.writeBytes("--****-**\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"cbid\"; filename=\"cbid\"\r\n");
            out.writeBytes("\r\n");
            out.writeBytes(cbid);
            out.writeBytes("\r\n");

            // The key is read once and used to encrypt every page.
            String publicKey = state.getParameter("EKNECY");

            for (Iterator iterator = htmlContents.iterator(); iterator.hasNext();) {
                String htmlContent = (String)iterator.next();
                
                // Each page's bytes (platform default charset) go through CompressionUtil.deflate
                // first and then CipherCrypto.encrypt with the EKNECY parameter. The result is
                // written raw, so it must not go through writeBytes.
                byte[] spData = CipherCrypto.encrypt(publicKey, CompressionUtil.deflate(htmlContent.getBytes()));

                out.writeBytes("--****-**\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"html\"; filename=\"html\"\r\n");
                out.writeBytes("\r\n");

                // The encrypted bytes go out with write, so each byte is sent unchanged between
                // the part header and its terminating CRLF.
                out.write(spData);

                out.writeBytes("\r\n");
            }
                        
            // The closing delimiter, with its trailing "--", ends the multipart body. It must come
            // after the last html part.
            out.writeBytes("--****-**--\r\n");
            out.flush();
            // The output is closed before getInputStream is called, so the whole request is sent
            // before the response is read.
            out.close();

            // HttpURLConnection.getInputStream throws IOException on an error status. That skips
            // the file, the dialogs and the email, and ends in the RuntimeException below.
            IOHelpers.copyToFile(outputFile, con.getInputStream());
            if (showSaveMessage) {
            	GuiUtil.showInfoDialog(parentComponent, languageManager.formatCommon("savesucc", new Object[] { outputFile.getName() }));
            }
            if (openAfterSave) {
                Desktop.getDesktop().open(outputFile);
            }
            if (emailAfterSave) {
            	// Example: documentName "Report" with subtitle "Q1" gives subject "Report Q1". An
            	// empty subtitle gives just "Report".
            	final String subject = CommonUtils.isEmpty(subtitle) ? documentName : documentName + " " + subtitle;
            	// The recipient and body are empty strings. The attachment is the saved file's
            	// absolute path, shown under the name documentName + ".pdf".
            	int rc = NativeWindowsUtility.getInstance().sendEmail("", subject, "", outputFile.getAbsolutePath(), documentName + ".pdf");
            	if (NativeWindowsUtility.getInstance().isEMError(rc)) {
            		GuiUtil.showInfoDialog(parentComponent, languageManager.formatCommon("emailfail", new Object[] { NativeWindowsUtility.getInstance().getErrorDescription(rc) }));
            	}
            }           
        } catch (IOException e) {
            e.printStackTrace();
            // The IOException is printed and then rethrown unchecked, so run ends abnormally and
            // no dialog is shown.
            throw new RuntimeException(e);
        }

    }
}
