/*
 * Filters news by one keyword typed into a small panel holding a text field and a go button.
 * Pressing Enter in the field or clicking the button applies the filter to the model given to the
 * constructor. setupFilter then reads the trimmed text into keyword and sets it as the search
 * string, with the default story count. Session properties store only the keyword and the type,
 * and loading them refills the field.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.SearchString;
import com.lanvofen.jmaf.news.StandardNewsAttributes;
import com.lanvofen.livecharts.common.LCAppendedButton;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

public final class KeywordFilterInfo extends NewsFilterInfo {
  private JPanel panel;
  private LCTextField keywordField = new LCTextField(10);

  public KeywordFilterInfo(final NewsTableModel model) {
    // Both triggers use the constructor's model, not the one later passed to bindModel.
    keywordField.addKeyListener(new KeyAdapter() {
      @Override
      public final void keyPressed(KeyEvent e) {
        if (e.getKeyCode()==KeyEvent.VK_ENTER)
          KeywordFilterInfo.this.applyFilter(model);
      }
    });

    LCAppendedButton goButton = new LCAppendedButton(ResourceManager.goStateIcon);
    goButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        KeywordFilterInfo.this.applyFilter(model);
      }
    });
    goButton.setToolTipText(languageManager.getText("common.go"));
    panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    panel.setOpaque(false);
    panel.add(keywordField);
    panel.add(goButton);
  }

  @Override
  public final String getName() {
    return languageManager.getText("comp.news.keyword");
  }

  @Override
  public final String getType() {
    return "KEYWORD";
  }

  @Override
  public final Component getComponent() {
    return panel;
  }

  @Override
  public final void bindModel(NewsTableModel model) {
    // Focuses the field and selects its text so that typing replaces it; an empty field is not
    // applied.
    keywordField.selectAll();
    keywordField.requestFocus();
    if (!CommonUtils.isEmpty(keywordField.getText()))
      this.applyFilter(model);
  }

  @Override
  protected final void setupFilter(NewsTableModel model) {
    // The text field is the source, and the stored keyword is overwritten with its trimmed text,
    // which toSessionProperties later saves.
    this.keyword=keywordField.getText().trim();
    SearchString searchString = new SearchString(this.keyword);
    model.setFilterAttribute(StandardNewsAttributes.searchStringAttribute, searchString);
    model.setFilterAttribute(StandardNewsAttributes.numberOfStoriesAttribute, Long.valueOf(NewsTableModel.defaultNewsCount));
  }

  @Override
  public final String[] getFilterKeys() {
    return new String[]{getName()};
  }

  @Override
  public final String[] getFilterValues() {
    // Returns the raw field text without trimming, so it can differ from the keyword that was
    // applied.
    return new String[]{keywordField.getText()};
  }

  @Override
  public final LCSessionProperties toSessionProperties() {
    // Starts from empty properties instead of the parent's, so only these two entries are saved.
    LCSessionProperties props = new LCSessionProperties();
    props.setProperty("keyword", this.keyword);
    props.setProperty("type", getType());
    return props;
  }

  @Override
  public final void loadSessionProperties(LCSessionProperties props) {
    if(props.containsKey("keyword")) {
      this.keyword=props.getProperty("keyword",this.keyword);
      keywordField.setText(this.keyword);
    }

  }
}
