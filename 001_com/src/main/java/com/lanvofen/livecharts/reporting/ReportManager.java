/*
 * Eagerly created singleton that builds one ErrorReportSender on first use and passes every report
 * to it for asynchronous upload. reportLogs wraps the current log files in a reason-1 report.
 */
package com.lanvofen.livecharts.reporting;

import com.lanvofen.livecharts.apptools.logging.LoggingManager;

public final class ReportManager {
	private static final ReportManager instance = new ReportManager();
	private ErrorReportSender errorReportSender;
	
	private ReportManager() {
	}
	
	public static ReportManager getInstance() {
		return instance;
	}
	
	private ErrorReportSender getErrorReportSender() {
		if (errorReportSender == null) {
			errorReportSender = new ErrorReportSender();
		}
		return errorReportSender;
	}
	
	public final void reportLogs() {
		final ErrorReport report = new ErrorReport(1);
		report.setFiles(LoggingManager.getInstance().getLogFiles());
		send(report);
	}
	
	public final void send(ErrorReport report) {
		getErrorReportSender().sendAsync(report);
	}
	
}
