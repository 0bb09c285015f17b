/*
 * Strip of the four balance fields for the selected account, with a button that hides or shows the
 * whole strip and a settings menu that hides or shows each field. setAccount swaps the active
 * account record, listens to its status and refreshes the figures when it reaches status 0;
 * releaseRecord drops the record. Each figure is a BalanceElementPanel kept in an
 * insertion-ordered map keyed by field name. Visibility is managed by removing panels and their
 * spacers from the inner elements panel and re-adding them.
 */
package com.lanvofen.livecharts.cobrand.baml.accounts;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccount;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountActiveRecord;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFieldFormater;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.common.CommonButton;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.ScrollingLine;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.Border;

public final class BamlAccountBalancePanel extends JPanel implements StatusListener, OpinionInfoListener
{

  private static final LanguageManager languageManager = LanguageManager.getInstance();
  private static final LCProperties properties = LCProperties.getInstance();

  private BamlAccountManager accountManager;

  /**
   * Maps field name to its element panel; the LinkedHashMap keeps the order of the fields array,
   * which showElement relies on to lay elements out in a fixed order.
   */
  Map elementPanels;
  private ScrollingLine scrollingLine;
  JPanel elementsPanel;
  private FixedSizeButton toggleButton;
  CommonButton menuButton;
  private BamlAccountActiveRecord activeRecord;

  /**
   * labels and fields are parallel arrays in which index i pairs a label with its field. The loops
   * index fields by labels.length, so both arrays must stay the same length.
   */
  String[] labels = {
    languageManager.getText("comp.baml.accsel.netval"),
    languageManager.getText("comp.baml.accsel.purchpow"),
    languageManager.getText("comp.baml.accsel.cashmonacc"),
    languageManager.getText("comp.baml.accsel.mtv")
  };

  ActiveField[] fields = {
    BamlStandardActiveFields.accountNetValue, BamlStandardActiveFields.accountPurchasingPower,
    BamlStandardActiveFields.accountCashMoneyAccounts, BamlStandardActiveFields.accountMaxTradeValue
  };

  public BamlAccountBalancePanel()
  {
    super();
    accountManager = BamlAccountManager.getInstance();
    elementPanels = new LinkedHashMap();
    BoxLayout box = new BoxLayout(this, BoxLayout.LINE_AXIS);
    setLayout(box);
    setOpaque(false);
    // Draws a bracket-like frame in CONTROLS_BORDER_COLOR with a brightened bevel on the left
    // edge. With mw 4 and mh 2 on a 32-pixel-high panel, the inner left line runs at x 3 from y 2
    // to y 29, while the outer frame spans the full height.
    setBorder(new Border()
    {
      public void paintBorder(Component component, Graphics graphics, int x, int y, int w, int h)
      {
        int width = component.getWidth();
        int height = component.getHeight();
        Color color = LCProperties.getInstance().getColor("CONTROLS_BORDER_COLOR");
        graphics.setColor(color);
        int xo = 0;
        int yo = 0;
        int mw = 4;
        int mh = 2;

        // left
        graphics.drawLine(xo, yo, xo, yo + height - 1);
        graphics.drawLine(xo + mw - 1, yo + mh, xo + mw - 1, yo + height - mh - 1);
        graphics.drawLine(xo, yo, xo + mw + 3, yo);
        graphics.drawLine(xo, yo + height - 1, xo + mw + 3, yo + height - 1);
        graphics.drawLine(xo + mw - 1, yo + mh, xo + mw + 3, yo + mh);
        graphics.drawLine(xo + mw - 1, yo + height - mh - 1, xo + mw + 3, yo + height - mh - 1);
        graphics.drawLine(xo + mw + 3, yo, xo + mw + 3, yo + mh);
        graphics.drawLine(xo + mw + 3, yo + height - mh - 1, xo + mw + 3, yo + height - 1);

        // top bottom
        graphics.drawLine(xo + mw - 1, yo + mh, xo + width - 1, yo + mh);
        graphics.drawLine(xo + mw - 1, yo + height - mh - 1, xo + width - 1, yo + height - mh - 1);
        graphics.drawLine(xo + width - 1, yo + mh, xo + width - 1, yo + height - mh - 1);

        // bevel
        graphics.setColor(GuiUtil.brighten(color, 120));
        graphics.drawLine(xo + 1, yo + 1, xo + 1, yo + height - 2);
        graphics.drawLine(xo + 2, yo + 1, xo + 2, yo + height - 2);
        graphics.drawLine(xo + 1, yo + 1, xo + mw + 2, yo + 1);
        graphics.drawLine(xo + 1, yo + height - 2, xo + mw + 2, yo + height - 2);

      }

      public Insets getBorderInsets(Component component)
      {
        // The insets clear the drawn frame: 4 pixels on the left for the bracket, 3 at top and
        // bottom past the lines at y 2 and height minus 3, and 1 on the right for the closing
        // line.
        return new Insets(3, 4, 3, 1);
      }

      public boolean isBorderOpaque()
      {
        return false;
      }
    }
    );

    elementsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    elementsPanel.setOpaque(true);
    // The 15-pixel gap stays first in the elements panel because showElement only moves element
    // panels and spacers.
    elementsPanel.add(Box.createRigidArea(new Dimension(15, 0)));
    scrollingLine = new ScrollingLine(elementsPanel);

    add(scrollingLine);

    for (int i = 0; i < labels.length; i++)
    {
      addElement(fields[i].getName(), labels[i]);
    }

    toggleButton = new FixedSizeButton(languageManager.getCommonText("hide"), 40, 32);
    // The divider on the toggle button is drawn only while the element strip is visible.
    toggleButton.setBorder(new Border()
    {
      public void paintBorder(Component component, Graphics graphics, int x, int y, int w, int h)
      {
        if (scrollingLine.isVisible())
        {
          int height = component.getHeight();
          Color color = LCProperties.getInstance().getColor("CONTROLS_BORDER_COLOR");
          graphics.setColor(color);
          graphics.drawLine(0, 0, 0, height - 1);
        }
      }

      public Insets getBorderInsets(Component component)
      {
        return new Insets(0, 1, 0, 0);
      }

      public boolean isBorderOpaque()
      {
        return false;
      }
    }
    );
    toggleButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        // The strip and the settings button are hidden and shown together, and the button text
        // switches between the common hide and show texts.
        if (scrollingLine.isVisible())
        {
          scrollingLine.setVisible(false);
          menuButton.setVisible(false);
          toggleButton.setText(languageManager.getCommonText("show"));

        }
        else
        {
          scrollingLine.setVisible(true);
          menuButton.setVisible(true);
          toggleButton.setText(languageManager.getCommonText("hide"));

        }
      }
    });

    add(toggleButton);

    menuButton = new CommonButton(ResourceManager.balancesSettingsIcon);
    menuButton.setBorder(new Border()
    {
      public void paintBorder(Component component, Graphics graphics, int x, int y, int w, int h)
      {
        int height = component.getHeight();
        Color color = LCProperties.getInstance().getColor("CONTROLS_BORDER_COLOR");
        graphics.setColor(color);
        graphics.drawLine(0, 0, 0, height - 1);
      }

      public Insets getBorderInsets(Component component)
      {
        return new Insets(0, 1, 0, 0);
      }

      public boolean isBorderOpaque()
      {
        return false;
      }
    }
    );

    Dimension size = new Dimension(30, 32);
    menuButton.setPreferredSize(size);
    menuButton.setMaximumSize(size);

    menuButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent e)
      {

        // The menu is built anew on each click, so each checkbox reflects the element's current
        // hidden flag.
        LCPopupMenu popupMenu = new LCPopupMenu();

        for (int i = 0; i < labels.length; i++)
        {
          final String name = fields[i].getName();
          BalanceElementPanel fp = (BalanceElementPanel) elementPanels.get(name);
          popupMenu.addCheckboxMenuItem(labels[i], null, -1, !fp.hidden, new Command()
          {
            public void execute()
            {
              // The panel is looked up again when the item runs. Showing goes through showElement,
              // hiding removes both the panel and its spacer, and validate and repaint then lay
              // out the strip again.
              BalanceElementPanel fp = (BalanceElementPanel) elementPanels.get(name);
              if (fp.hidden)
              {
                showElement(name);
              }
              else
              {
                fp.hidden = true;
                elementsPanel.remove(fp);
                elementsPanel.remove(fp.spacer);
              }
              validate();
              repaint();
            }
          });
        }

        // The help item uses the help.bamlaccountselector session property, or an empty string
        // when it is unset.
        popupMenu.addHelpItem(LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties()
            .getProperty("help.bamlaccountselector", ""));

        popupMenu.show(menuButton, 0, menuButton.getHeight());
      }
    });

    add(menuButton);

    styleButtons();
  }

  @Override
  public synchronized void addMouseListener(MouseListener l)
  {
    // Listeners are also added to the inner elements panel so that clicks over the balance strip
    // reach them too.
    super.addMouseListener(l);
    elementsPanel.addMouseListener(l);
  }

  private void styleButtons()
  {
    Color gradientLightColor = new Color(255, 255, 255);
    Color gradientTopColor = new Color(212, 212, 212);

    toggleButton.setColors(gradientLightColor, gradientTopColor);
    menuButton.setColors(gradientLightColor, gradientTopColor);

    toggleButton.setCustomForeground(Color.black);
    menuButton.setCustomForeground(Color.black);

    Font f = toggleButton.getFont();
    f = f.deriveFont(Font.BOLD);
    toggleButton.setFont(f);

  }

  public void applyTheme()
  {
    // Colors are read from the current theme properties on each call, so applyTheme must run again
    // after a theme change to update the strip and the labels of every element.
    Color c = properties.getColor("BAML_ACCSEL_BG");
    elementsPanel.setBackground(c);

    styleButtons();

    for (Iterator itr = elementPanels.entrySet().iterator(); itr.hasNext();)
    {

      Map.Entry elementEntry = (Map.Entry) itr.next();
      BalanceElementPanel ep = (BalanceElementPanel) elementEntry.getValue();
      ep.nameLabel.setForeground(properties.getColor("BAML_ACCSEL_LABEL_COL"));
      ep.valueLabel.setForeground(properties.getColor("BAML_ACCSEL_VALUE_COL"));
    }
  }

  public void onStatusSet(StatusSource statusSource, int i)
  {
  }

  public void onStatusCleared(StatusSource statusSource, int i)
  {

  }

  public void onStatusChanged(StatusSource statusSource, int oldStatus, int newStatus)
  {
    // Values are refreshed only on a change to status 0, the same status for which setAccount
    // reads them at once.
    if (newStatus == 0)
    {
      refreshValues();
    }
  }

  private void addElement(String fieldName, final String fieldLabel)
  {
    // The label gets a trailing colon, and the value starts as a single space, the same
    // placeholder used when values are cleared; the new element is shown right away.
    BalanceElementPanel ep = new BalanceElementPanel(fieldLabel.concat(":"), " ");
    elementPanels.put(fieldName, ep);
    showElement(fieldName);

  }

  public void setAccount(BamlAccountBaseItem accountSource)
  {
    if (activeRecord != null)
    {
      // Selecting the same base item again, compared by identity, keeps the current record and
      // skips the fetch.
      if (activeRecord.getBamlAccountBaseItem() == accountSource)
      {
        return;
      }
      // The previous record is disposed and unhooked before the new one is taken from the account
      // manager, so only one record notifies this panel.
      activeRecord.dispose();
      activeRecord.removeStatusListener(this);
      activeRecord.removeListener(this);

    }

    activeRecord = accountManager.getAccountRecord(accountSource);
    activeRecord.addStatusListener(this);
    activeRecord.addListener(this);

    // A record already at status 0 fills the figures now; otherwise they are blanked until
    // onStatusChanged reports status 0.
    if (activeRecord.getStatus() == 0)
    {
      refreshValues();
    }
    else
    {

      for (ActiveField activeField : fields)
      {
        BalanceElementPanel ep = (BalanceElementPanel) elementPanels.get(activeField.getName());
        ep.setValue(" ");
      }
    }

    // A BamlAccount fetches its balances; any other base item makes the account manager request
    // portfolio accounts instead.
    if (activeRecord.getBamlAccountBaseItem() instanceof BamlAccount)
    {
      activeRecord.fetchBalances(true);
    }
    else
    {
      accountManager.requestPortfolioAccounts();
    }
  }

  private void refreshValues()
  {
    for (ActiveField activeField : fields)
    {
      // For a base item of type Category the max trade value is left blank; every other field is
      // formatted with a dollar sign from the record.
      if ("Category".equals(activeRecord.getBamlAccountBaseItem().getType()) && activeField == BamlStandardActiveFields.accountMaxTradeValue)
      {
        BalanceElementPanel ep = (BalanceElementPanel) elementPanels.get(activeField.getName());
        ep.setValue(" ");
      }
      else
      {
        BalanceElementPanel ep = (BalanceElementPanel) elementPanels.get(activeField.getName());
        ep.setValue(BamlStandardActiveFieldFormater.formatRecordFieldWithDollar(activeRecord, activeField));
      }
    }
  }

  /**
   * Container.add moves a component that is already present to the end, so re-adding every visible
   * panel and spacer in map order restores the original order. For example, with A, C and D shown
   * and B shown again, the loop yields A, B, C, D.
   */
  final void showElement(final String fieldName)
  {
    BalanceElementPanel fp = (BalanceElementPanel) elementPanels.get(fieldName);
    fp.hidden = false;

    Set entrySet = elementPanels.entrySet();
    for (Iterator itr = entrySet.iterator(); itr.hasNext();)
    {
      Map.Entry elementEntry = (Map.Entry) itr.next();
      BalanceElementPanel panel = (BalanceElementPanel) elementEntry.getValue();
      if (!panel.hidden)
      {
        elementsPanel.add(panel);
        elementsPanel.add(panel.spacer);
      }
    }
  }

  /**
   * A second call finds activeRecord null and does nothing; a later setAccount then takes a fresh
   * record without disposing a previous one.
   */
  public void releaseRecord()
  {
    // The record is disposed and unhooked, and activeRecord is cleared afterwards.
    if (activeRecord != null)
    {
      activeRecord.dispose();
      activeRecord.removeStatusListener(this);
      activeRecord.removeListener(this);
      activeRecord = null;
    }
  }  

  /**
   * One balance figure: a name label stacked above a value label, with its own spacer that is
   * added and removed along with it. The hidden flag is read by the settings menu and by
   * showElement.
   */
  final class BalanceElementPanel extends JPanel
  {
    LCLabel nameLabel, valueLabel;
    /**
     * The 30-pixel spacer follows the element in the strip and separates it from the next one.
     */
    Component spacer = Box.createRigidArea(new Dimension(30, 0));

    boolean hidden = false;

    private BalanceElementPanel(String name, String value)
    {
      super();
      BoxLayout box = new BoxLayout(this, BoxLayout.PAGE_AXIS);
      setLayout(box);
      setOpaque(false);
      nameLabel = new LCLabel(name);
      nameLabel.setFont(new Font("Tahoma", Font.PLAIN, 10));
      add(nameLabel);
      valueLabel = new LCLabel(value);
      valueLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
      add(valueLabel);
    }

    private void setValue(String value)
    {
      valueLabel.setText(value);
    }

  }

}
