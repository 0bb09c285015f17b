/*
 * Shows a real-time detailed quote whose titlebar carries a refresh button and a hidden last-time
 * label. The detail panel is built in createDetailPanel, and the model created through it is
 * stored in quoteModel so that the refresh button and onFieldsChanged can reach it. A refresh
 * click copies the panel's symbol into the titlebar and then asks the model to refresh. Field
 * updates that include the time field show the formatted time in the label, and a null record
 * clears and hides it again.
 */
package com.lanvofen.livecharts.detailedquoterts;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.applets.TitlebarPanel;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.detailedquotenew.DetailedQuoteModel;
import com.lanvofen.livecharts.detailedquotenew.DetailedQuotePad;
import com.lanvofen.livecharts.detailedquotenew.DetailedQuotePanel;
import com.lanvofen.livecharts.detailedquotenew.DetailedQuotePropertiesDialog;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Real-time quote pad.
 */
public class DetailedQuoteRTSPad extends DetailedQuotePad {
    static final com.lanvofen.util.i18n.LanguageManager messages = com.lanvofen.util.i18n.LanguageManager.getInstance();
    DetailedQuoteModel quoteModel;

    private LCLabel lastTimeLabel;
    DetailedQuotePanel quotePanel;
    private boolean linkable = false;

    /**
     * Constructor.
     */
    public DetailedQuoteRTSPad(LiveChartState lcs, LCSessionProperties p) {
        super(lcs, messages.getText("comp.detquoterts.title"), p, false);
        // The pad is only linkable when the session properties ask for it; a missing key gives
        // false.
        linkable = p.getBoolean("linkable", false);

        SmallButton refreshButton = new SmallButton("", ResourceManager.refreshStateIcon);
        // Relies on quotePanel and quoteModel already being set by createDetailPanel when the
        // button is clicked.
        refreshButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                DetailedQuoteRTSPad.this.getTitlebarPanel().setSymbol(quotePanel.getSymbol());
                quoteModel.refreshQuote();
            }
        });
        refreshButton.setToolTipText(messages.getCommonText("refresh"));

        lastTimeLabel = new LCLabel();
        // Stays hidden until the first update that carries a non-empty formatted time.
        lastTimeLabel.setVisible(false);

        TitlebarPanel qtp = getTitlebarPanel();
        qtp.add(refreshButton);
        qtp.add(lastTimeLabel);
    }


    @Override
    public boolean isLinkable() {
        return linkable;
    }


    /**
     * Create the actual detail panel.
     */
    @Override
    protected final DetailedQuotePanel createDetailPanel() {
        // header detail panel
        quotePanel = new DetailedQuotePanel(true) {
            @Override
            protected final DetailedQuoteModel createModel() {
                // Stores the model on the outer pad as well as returning it, since the refresh
                // button and the time formatting in onFieldsChanged use this reference.
                DetailedQuoteRTSPad.this.quoteModel = new DetailedQuoteModel(true,
                                                                             LiveChartState.getInstance().
                                                                             getSession(),
                                                                             getDetailedQuoteProperties(),
                                                                             true);
                return DetailedQuoteRTSPad.this.quoteModel;
            }

            @Override
            public final DetailedQuotePropertiesDialog createPropertiesDialog() {
                DetailedQuotePropertiesDialog pd = super.createPropertiesDialog();
                pd.setTitle(DetailedQuoteRTSPad.messages.getText("comp.detquoterts.propsdtitle"));
                return pd;
            }
        };
        quotePanel.setHeaderChartEnabled(false);
        // Changes the properties object the panel holds, so the panel sees the new header type.
        quotePanel.getDetailedQuoteProperties().headerType = 1;
        return quotePanel;
    }

    /**
     * Return the image for use in icons and internal frame titles.
     */
    @Override
    public Image getImage() {
        return ResourceManager.detailedQuoteRtsPadImage;
    }


    /**
     * Does nothing for this pad.
     */
    @Override
    protected final void clearSymbol() {
    }


    /**
     * Updates the last time label when the time field changes.
     */
    @Override
    public final void onFieldsChanged(ActiveRecord record, ActiveField[] fields) {
        // Returns early if the label has not been created yet, as when this runs before the
        // constructor body assigns it.
        if (lastTimeLabel == null) {
            return;
        }

        if (record != null) {
            // Matches by identity, so only the shared time field instance counts; indexOfIdentical
            // gives -1 when it is absent.
            if (ArrayUtil.indexOfIdentical(fields, StandardActiveFields.time) != -1) {
                String s = quotePanel.getFieldFormatter()
                        .format(LiveChartState.getInstance(), StandardActiveFields.time, quoteModel, quotePanel.getDetailedQuoteProperties());
                // An empty formatted time leaves the label as it was rather than blanking it.
                if (!CommonUtils.isEmpty((Object) s)) {
                    // show the last time label
                    lastTimeLabel.setText("  " + messages.formatText("comp.detquoterts.lasttime", new Object[]{s}));
                    lastTimeLabel.setVisible(true);
                }
            }
        } else {
            // A null record resets the label to empty and hides it.
            lastTimeLabel.setText("");
            lastTimeLabel.setVisible(false);
        }
    }
}
