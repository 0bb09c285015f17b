package com.lanvofen.livecharts.jtemplate;

import com.lanvofen.livecharts.common.LCMultiButton;
import com.lanvofen.util.common.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;

final class JTemplatePad$4 extends LCMultiButton {
	JTemplatePad$4(JTemplatePad JTemplatePad, String string, String string1, String string2) {
		super(string);
		this.pad = JTemplatePad;
		this.downloadLabel = string1;
		this.mailLabel = string2;
	}

	private String downloadLabel;
	private JTemplatePad pad;
	private String mailLabel;

	public final void init() {
		// A plain click opens the PDF without downloading or mailing it.
		pad.exportPdf(false, true, false);
	}

	public final Collection getAdditionalOptions() {
		Collection<String> options = new ArrayList<String>();
		options.add(downloadLabel);
		// The mail option is offered only on Windows.
		if (CommonUtils.isWindowsOS()) {
			options.add(mailLabel);
		}
		return options;
	}

	public final void onOptionSelected(Object option) {
		// Options are matched by label text, so if the download and mail labels were equal,
		// selecting either would always download.
		if (downloadLabel.equals(option)) {
			pad.exportPdf(true, false, false);
		} else {
			if (mailLabel.equals(option)) {
				pad.exportPdf(false, false, true);
			}
		}
	}
}
