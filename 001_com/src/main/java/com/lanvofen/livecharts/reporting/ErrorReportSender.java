/*
 * Sends an ErrorReport to a configured server as a multipart HTTP POST on a background thread. The
 * constructor reads the enable flag, server URL, build information and user parameters once.
 * sendAsync starts the upload only when reporting is enabled and a URL is set. sendReport writes
 * the report metadata as a deflated "parameters" part, zips screenshots and files into an
 * "attachment" part when there are any, and ends with a "crc" part. A first response line of "OK"
 * counts as success, and all failures are logged, not thrown.
 */
package com.lanvofen.livecharts.reporting;

import com.lanvofen.jmaf.util.BuildInformation;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.applets.CompressionUtil;
import com.lanvofen.livecharts.apptools.logging.LoggingManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ErrorReportSender {
    private static final Logger logger = Logger.getLogger(ErrorReportSender.class);
	/**
	 * Stays false unless "errorreport.send" is set, so by default sendAsync drops every report.
	 */
	private boolean reportingEnabled = false;
    private String serverUrl;
    private String username;
    private String cobrandId;
	private BuildInformation buildInformation;
    
    public ErrorReportSender() {
    	LiveChartState state = LiveChartState.getInstance();
    	LCSessionProperties props = state.getLcPadContainer().getDefaultSessionProperties();
    	reportingEnabled = props.getBoolean("errorreport.send", false);
    	serverUrl = props.getProperty("errorreport.server");
        buildInformation = state.getLcPadContainer().getBuildInformation();
    	
		// Makes the base URL end in a slash so the endpoint name can be appended directly; a value
		// such as "base" becomes "base/". An empty or null URL is left as it is.
		if (!CommonUtils.isEmpty((Object) serverUrl) && !serverUrl.endsWith("/")) {
			serverUrl = serverUrl+"/";
		}
    	
		// Read once here and sent with every report this instance uploads.
		username = state.getParameter("PARAM_USERNAME");
		cobrandId = state.getParameter("PARAM_COBRAND_ID");
    }
    
    /**
     * Fire and forget: each call starts its own thread, and the caller gets no result. When
     * reporting is off or no URL is set, the report is dropped without a log entry.
     */
    public final void sendAsync(final ErrorReport report) {
    	if (reportingEnabled && !CommonUtils.isEmpty((Object) serverUrl)) {
    		Thread t = new Thread() {
    			public final void run() {
    				sendReport(report);
    			}
    		};
    		t.start();
    	}
    }
    
    /**
     * Returns true only when the server's first response line is "OK". Any exception during
     * building, upload or reading is caught and logged, and the method then returns false.
     */
    private boolean sendReport(ErrorReport report) {
    	HttpURLConnection conn = null;
    	boolean success = false;
    	try {
    		final String boundary = "****-**";
    		BufferedImage[] imageList = report.getScreenshots();
    		File[] fileList = report.getFiles();
    		// Decides both whether a "filenames" property is added and whether an "attachment"
    		// part is written; an empty array counts as no attachment.
    		boolean hasAttachment = (imageList != null && imageList.length > 0) || (fileList != null && fileList.length > 0);
    		LCSessionProperties props = new LCSessionProperties();
    		props.setInt("reason", report.getReason());
    		props.setDateTime("timestamp", DateTime.fromDate(new java.util.Date(report.getTimestamp())));
    		props.setProperty("username", username);
    		props.setProperty("cbid", cobrandId);
    		if (report.getUserNotes() != null) {
    			props.setProperty("usernotes", report.getUserNotes());
    		}
    		props.setProperty("appName", buildInformation.getProductName());
    		props.setProperty("appVersion", buildInformation.getProductVersion());
    		props.setProperty("appBuild", buildInformation.getBuildNumber());
    		if (hasAttachment) {
    			StringBuilder fileNames = new StringBuilder();
    			if (imageList != null) {
    				for (int i = 0; i < imageList.length; i++) {
    					if (i > 0) {
    						fileNames.append(";");
    					}
	    				// Uses the same naming as the zip entries below, so the list matches the
	    				// archive. One image is named "screenshot.jpg"; three are
	    				// "screenshot1.jpg;screenshot2.jpg;screenshot3.jpg".
	    				fileNames.append("screenshot"+(imageList.length > 1 ? ""+(i+1) : "")+".jpg");
    				}
    			}
    			if (fileList != null) {
    				for (File f : fileList) {
    					// Checks the builder length rather than the index, so the first file gets
    					// no leading semicolon even when no screenshots came before it.
    					if (fileNames.length() > 0) {
    						fileNames.append(";");
    					}
    					fileNames.append(f.getName());
    				}
    			}
    			props.setObject("filenames", fileNames);
    		}
        	URL url = new URL(serverUrl+"uploadErrorReport.do");
        	logger.info("Sending error report to "+url);
            conn = (HttpURLConnection)url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            // The same boundary string must open each part below, or the server cannot split the
            // body.
            conn.setRequestProperty("Content-Type", "multipart/form-data;"+"boundary="+boundary);
            
            OutputStream out = conn.getOutputStream();
            DataOutputStream dout = new DataOutputStream(out);
        	
            // parameters are sent compressed
            dout.writeBytes("--"+boundary+"\r\n");
            dout.writeBytes("Content-Disposition: form-data; name=\"parameters\"; filename=\"parameters\"\r\n");
            dout.writeBytes("\r\n");
            // The properties are serialized to their store form, encoded as UTF-8 and deflated,
            // and the CRC is taken over the compressed bytes that are actually sent.
            byte[] compressedParams = CompressionUtil.deflate(props.toStoreString().getBytes("UTF-8"));
    		long paramCRC = CompressionUtil.crc32(compressedParams);
            dout.write(compressedParams);
            dout.writeBytes("\r\n");
            
            // Stays 0 when there is no attachment, so the crc part always carries two longs.
            long zipCRC = 0;
            if (hasAttachment) {
	            dout.writeBytes("--"+boundary+"\r\n");
	            dout.writeBytes("Content-Disposition: form-data; name=\"attachment\"; filename=\"attachment.zip\"\r\n");
	            dout.writeBytes("\r\n");
	            dout.flush();
	            
	            // The whole archive is built in memory first, so its size can be logged and its
	            // CRC computed before any of it is written to the connection.
	            ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
	            ZipOutputStream zout = new ZipOutputStream(baos);
	            byte[] buffer = new byte[4096];
	            if (imageList != null && imageList.length > 0) {
	            	for (int i = 0; i < imageList.length; i++) {
	            		String filename = "screenshot"+(imageList.length > 1 ? ""+(i+1) : "")+".jpg";
	            		zout.putNextEntry(new ZipEntry(filename));
		                // Each screenshot is encoded as JPEG straight into its zip entry.
		                ImageIO.write(imageList[i], "jpg", zout);
		                zout.closeEntry();
	            	}
	            }
	            
	            if (fileList != null && fileList.length > 0) {
	            	for (File f : fileList) {
	            		int count;
	            		ZipEntry zipEntry = new ZipEntry(f.getName());
	            		// The entry keeps the file's modification time.
	            		zipEntry.setTime(f.lastModified());
	            		zout.putNextEntry(zipEntry);
                        FileInputStream fin = new FileInputStream(f);
                        while ((count = fin.read(buffer)) > 0) {
                        	zout.write(buffer, 0, count);
                        }
                        fin.close();
                        zout.closeEntry();
	            	}
	            }
	            
                // Closing the zip stream writes the archive's central directory; reading the
                // buffer before this would give an incomplete archive.
                zout.close();
                byte[] zipData = baos.toByteArray();
    			logger.info("zipData size: "+zipData.length);
    			zipCRC = CompressionUtil.crc32(zipData);
                dout.write(zipData);
	            dout.writeBytes("\r\n");
            }
            
            dout.writeBytes("--"+boundary+"\r\n");
            dout.writeBytes("Content-Disposition: form-data; name=\"crc\"; filename=\"crc\"\r\n");
            dout.writeBytes("\r\n");
            // writeLong writes 8 big-endian bytes each, so this part holds 16 bytes: the
            // parameters CRC first, then the zip CRC.
            dout.writeLong(paramCRC);
            dout.writeLong(zipCRC);
            dout.writeBytes("\r\n");
            // The closing delimiter has a trailing "--" to end the multipart body.
            dout.writeBytes("--"+boundary+"--"+"\r\n");
            dout.flush();
            dout.close();
            
			// Only the first line of the response is read and compared.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String response = reader.readLine();
			reader.close();
			conn.disconnect();
			if (!response.equals("OK")) {
        		logger.error("Error report service returned an error: "+response);
        	} else {
            	logger.info("Error report succesfully sent to error report service.");
            	// Reason 1 is the code ReportManager.reportLogs uses for log uploads, so old logs
            	// are deleted only after a log report has been accepted.
            	if (report.getReason() == 1) {
            		LoggingManager.getInstance().deleteOldLogs();
            	}
            	success = true;
        	}
            
		} catch (Exception e) {
			// Disconnects and tries to log the server's response message. Errors raised while
			// doing so are logged as text and not passed on.
			logger.error("Error while sending error report.", e);
			try {
				if (conn != null) {
					conn.disconnect();
					logger.error(conn.getResponseMessage());
				}
			} catch (Exception ex) {
				logger.error(ex.toString());
			}
		}
    	return success;
    }

}
