/*
 * Shows one blocking admin message as a dialog, with its HTML body in a scroll pane and one button
 * per action spec. Each button records its action and hides the dialog, so showModal returns
 * whichever action hid it. The window close box does nothing, and cancel only works when some
 * action is flagged as cancel. Links in the body open in a browser window through the pad
 * container.
 */
package com.lanvofen.livecharts.runtime.adminmsg;

import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.ui.LCRootPaneUI;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.RootPaneUI;
import javax.swing.text.html.HTMLEditorKit;

public final class AdminMsgDialog extends CommonDialog implements HyperlinkListener {

  private JEditorPane editorPane;
  /**
   * Parsed actions in the order they appear in the bean's comma list; buttons are laid out in this
   * same order.
   */
  private Collection/*[AdminMsgActionInfo]*/ actionInfos = new ArrayList();
  /**
   * Set by a button listener or by onCancel and read by showModal after the dialog is hidden;
   * stays null if the dialog is hidden any other way.
   */
  AdminMsgActionInfo selectedAction = null;
  /**
   * The first action flagged as cancel, or null when none is, in which case cancel does nothing.
   */
  private AdminMsgActionInfo cancelAction = null;

  public AdminMsgDialog(final AdminMsgBean bean) {
    setAlwaysOnTop();

    // Closing the window must not dismiss the message without a choice, so only buttons or a
    // cancel action can end it.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

    final String type = bean.getType();
    if ("E".equals(type)) setStateIconInfo(ResourceManager.errorIcon);
    else if ("W".equals(type)) setStateIconInfo(ResourceManager.warningIcon);
    else setStateIconInfo(ResourceManager.infoIcon);

    final String title = bean.getTitle();
    setTitle(CommonUtils.isEmpty((Object) title) ? languageManager.getString("common.message") : title);

    final String[] actionStrings = CommonUtils.split(bean.getActions(), ",");
    // An empty action list falls back to "0", a single OK button that neither logs nor exits.
    String[] actionStringsRem = actionStrings.length == 0 ? new String[] {"0"} : actionStrings;
    for (final String actionString : actionStringsRem) {
      actionInfos.add(new AdminMsgActionInfo(actionString));
    }

    final Container root = getContentPane();

    editorPane = new JEditorPane();
    editorPane.setEditable(false);
    editorPane.setBorder(new EmptyBorder(0, 0, 0, 0));
    editorPane.setContentType("text/html");
    editorPane.setEditorKit(new HTMLEditorKit());
    editorPane.addHyperlinkListener(this);
    String fgStr = GuiUtil.toHexString(LCProperties.getInstance().getColor("UI_FG"));
    String bgStr = GuiUtil.toHexString(LCProperties.getInstance().getColor("UI_EDIT_BG"));
    // Body colours come from the UI properties rather than the bean's fixed defaults, so the text
    // matches the rest of the UI.
    editorPane.setText(bean.buildHtml("#" + fgStr, "#" + bgStr));

    LCScrollPane scrollPane = new LCScrollPane(editorPane);
    root.add(scrollPane, BorderLayout.CENTER);
    scrollPane.getViewport().setBackground(LCProperties.getInstance().getColor("UI_EDIT_BG"));
    scrollPane.setPreferredSize(new Dimension(bean.getWidth(), bean.getHeight()));

    JPanel bottom = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
    for (final Iterator iter = actionInfos.iterator(); iter.hasNext();) {
      final AdminMsgActionInfo action = (AdminMsgActionInfo) iter.next();
      FixedSizeButton button = new FixedSizeButton(action.getButtonText(), 60, 20, 60, 20);
      button.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          selectedAction = action;
          setVisible(false);
        }
      });
      bottom.add(button);
      if (cancelAction == null && action.isCancel()) cancelAction = action;
    }

    RootPaneUI rootPaneUi = getRootPane().getUI();
    if (rootPaneUi instanceof LCRootPaneUI) {
      LCRootPaneUI lcRootPaneUi = (LCRootPaneUI) rootPaneUi;
      lcRootPaneUi.refresh();
    }

    root.add(bottom, BorderLayout.SOUTH);

    pack();
  }

  /**
   * Confirm is ignored so that an answer always comes from an explicit button.
   */
  @Override
  protected final void onConfirm() {}

  @Override
  protected final void onCancel() {
    if (cancelAction != null) {
      selectedAction = cancelAction;
      setVisible(false);
    }
  }

  public final AdminMsgActionInfo showModal() {
    setVisible(true);
    return selectedAction;
  }

  @Override
  public final void setVisible(boolean b) {
    // Centring happens before showing and focus after, since the editor pane can only take focus
    // once it is visible.
    if (b) GuiUtil.centerComponentOn(this, GuiUtil.getMainComponent());
    super.setVisible(b);
    if (b) editorPane.requestFocus();
  }

  public final void hyperlinkUpdate(HyperlinkEvent hle) {
    if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      LiveChartState.getInstance().getLcPadContainer().openBrowserWindow(hle.getDescription());
    }
  }

}
