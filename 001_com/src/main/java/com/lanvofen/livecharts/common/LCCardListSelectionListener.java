package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;

//
// Listener that listens for selection change in the LCCardList and
// passes the selected page to the GridPanel for the dialog's class.
//
public class LCCardListSelectionListener
{
    public final CommonDialog dialog;

    public LCCardListSelectionListener(Runnable accessor, CommonDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    public void notifySelected(Object pageId)
    {
        // LCCardList passes null when the selection is cleared; there is then no page to register.
        if (pageId == null)
            return;
        GridPanel.registerCardTitle(dialog.getClass(), pageId.toString());
    }
}
