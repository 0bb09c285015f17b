/*
 * Provides a find bar with a search field, next and previous buttons, highlight-all and match-case
 * boxes and a match count label, and leaves the actual searching to subclasses. Each text
 * insertion or removal and each checkbox toggle calls the abstract updateSearch. The outcome is
 * reported back through setSearchFail, which tints the field, sets the label and enables or
 * disables next and previous. Showing the panel focuses the field and reruns the search. Hiding
 * it, including via the optional close button, calls onHidden.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class SearchPanel extends LCPanel {
    private static final LanguageManager languageManager = LanguageManager.getInstance();
    private LCPanel toolPanel;
    private SmallButton closeButton;
    private LCTextField searchField;
    private LCCheckBox highlightAllBox;
    private LCCheckBox matchCaseBox;
    private SmallButton nextButton;
    private SmallButton prevButton;
    private LCLabel matchCountLabel;
    private boolean closable;
    
    /**
     * Read by the search field's background override and set through setSearchFail. While true,
     * the field shows the error background color.
     */
    protected boolean searchFailed = false;

    public SearchPanel(boolean closable) {
        // Captured for the anonymous listeners below, which call back into the panel.
        final SearchPanel panel = this;
        this.closable = closable;
        setLayout(new BorderLayout());
        toolPanel = new LCPanel();
        add(toolPanel, BorderLayout.WEST);
        // The close button only hides the panel; the overridden setVisible then calls onHidden.
        if (this.closable) {
            closeButton = new SmallButton(ResourceManager.closeStateIcon);
            toolPanel.add(closeButton);
            closeButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    panel.setVisible(false);
                }
            });
        }
        LCLabel l = new LCLabel(languageManager.getText("common.find") + ":");
        toolPanel.add(l);
        // TextField
        searchField = new LCTextField(12) {
            @Override
            public final Color getBackground() {
                if (searchFailed)
                    return LCProperties.getInstance().getColor("UI_EDIT_ERROR_BG");
                else
                    return super.getBackground();
            }
        };
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            // Attribute changes do not alter the text, so only insertions and removals trigger a
            // new search.
            public final void changedUpdate(DocumentEvent e) {
            }

            public final void insertUpdate(DocumentEvent e) {
                panel.updateSearch();
            }

            public final void removeUpdate(DocumentEvent e) {
                panel.updateSearch();
            }
        });
        toolPanel.add(searchField);
        nextButton = new SmallButton(languageManager.getCommonText("next")
                .concat(" "), ResourceManager.downStateIcon);
        nextButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                findNext();
            }
        });
        // Next and previous start disabled; setSearchFail enables them once a search succeeds with
        // non-empty text.
        nextButton.setEnabled(false);
        toolPanel.add(nextButton);

        prevButton = new SmallButton(languageManager.getCommonText("previous")
                .concat(" "), ResourceManager.upStateIcon);
        prevButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                findPrevious();
            }
        });
        prevButton.setEnabled(false);
        toolPanel.add(prevButton);
        highlightAllBox = new LCCheckBox(languageManager.getText("common.highlightall"));
        highlightAllBox.addItemListener(new ItemListener() {
            public final void itemStateChanged(ItemEvent e) {
                panel.updateSearch();
            }
        });
        toolPanel.add(highlightAllBox);
        matchCaseBox = new LCCheckBox(languageManager.getText("common.matchcase"));
        matchCaseBox.addItemListener(new ItemListener() {
            public final void itemStateChanged(ItemEvent e) {
                panel.updateSearch();
            }
        });
        toolPanel.add(matchCaseBox);
        // Hidden until setSearchFail has a no-match message or a highlight-all count to show.
        matchCountLabel = new LCLabel(ResourceManager.information12StateIcon);
        matchCountLabel.setVisible(false);
        toolPanel.add(matchCountLabel);
    }

    /**
     * Runs on each text or option change and when the panel is shown. The current query is
     * available through getSearchText, isMatchCase and isHightlightAll.
     */
    abstract public void updateSearch();

    abstract protected void findNext();

    abstract protected void findPrevious();

    /**
     * Read only by setSearchFail, and only when highlight-all is on and the query is non-empty.
     */
    abstract protected int getNumberOfMatches();

    abstract protected void onHidden();

    public boolean isHightlightAll() {
        return highlightAllBox.isSelected();
    }

    public void setHightlightAll(boolean b) {
        highlightAllBox.setSelected(b);
    }

    public boolean isMatchCase() {
        return matchCaseBox.isSelected();
    }

    public void setMatchCase(boolean b) {
        matchCaseBox.setSelected(b);
    }

    public String getSearchText() {
        return searchField.getText();
    }

    public void setSearchText(String s) {
        // JTextComponent.setText fires the document listener, so updateSearch runs before focus is
        // requested.
        searchField.setText(s);
        searchField.requestFocus();
    }

    /**
     * There are three label outcomes. A failed search shows the no-match text. A successful one
     * with highlight-all checked and a non-empty query shows the count from getNumberOfMatches.
     * Otherwise the label is hidden. Next and previous are enabled only for a successful,
     * non-empty query, so an empty field disables them even when searchFailed is false.
     */
    protected void setSearchFail(boolean b) {
        searchFailed = b;
        searchField.repaint();
        if (searchFailed) {
            matchCountLabel.setVisible(true);
            matchCountLabel.setText(languageManager.getText("common.searchnomatch"));
        } else if (highlightAllBox.isSelected() &&
                searchField.getText().length() != 0) {
            matchCountLabel.setVisible(true);
            matchCountLabel.setText(languageManager.format3("common.matchesfound", Integer.valueOf(getNumberOfMatches())));
        } else {
            matchCountLabel.setVisible(false);
        }
        boolean enabled = !searchFailed && searchField.getText().length() > 0;
        nextButton.setEnabled(enabled);
        prevButton.setEnabled(enabled);
    }

    @Override
    public void requestFocus() {
        searchField.requestFocus();
    }

    @Override
    public void setVisible(boolean b) {
        // The superclass call comes first, so the panel is already showing when the field requests
        // focus and the search runs.
        super.setVisible(b);
        if (b) {
            searchField.requestFocus();
            updateSearch();
        } else {
            onHidden();
        }
    }

    /**
     * Temporarily makes the count label visible with a match-count text built from a
     * five-character wide placeholder, and measures the panel's preferred width. It then restores
     * the label's text and visibility, so the returned width leaves room for a count.
     */
    public int getMinimumWidth() {
        String s = matchCountLabel.getText();
        boolean visible = matchCountLabel.isVisible();
        matchCountLabel.setText(languageManager.format3("common.matchesfound", new Object[]{"WWWWW"}));
        matchCountLabel.setVisible(true);
        Dimension pd = getPreferredSize();
        matchCountLabel.setText(s);
        matchCountLabel.setVisible(visible);
        return pd.width;
    }

    public boolean isNextEnabled() {
        return nextButton.isEnabled();
    }

    /**
     * Overrides the enablement chosen by setSearchFail until its next call.
     */
    public void setNextEnabled(boolean b) {
        nextButton.setEnabled(b);
    }

    public boolean isPrevEnabled() {
        return prevButton.isEnabled();
    }

    public void setPrevEnabled(boolean b) {
        prevButton.setEnabled(b);
    }
}
