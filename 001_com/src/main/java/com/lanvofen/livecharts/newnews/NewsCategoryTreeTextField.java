/*
 * A text field with a tree popup for choosing news categories, where the text itself is the
 * selection. Picking a node writes text for it. Pressing Enter turns the text into a
 * NewsCategoryInfo and writes back its normalized form. init works the other way and moves the
 * popup's selection to the node named by the current text. The default session property
 * newscat.multiplecat decides whether groups and the root can be chosen, and an upper-case
 * document uppercases typed text.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.livecharts.common.LCTreeTextField;
import com.lanvofen.livecharts.common.UpperCaseDocument;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Dimension;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

public class NewsCategoryTreeTextField extends LCTreeTextField {
    private static final LanguageManager languageManager = LanguageManager.getInstance();

    private boolean multipleCategoriesEnabled;
    /**
     * Fixed preferred width in pixels; the preferred height still comes from the superclass.
     */
    private int width=220;

    public NewsCategoryTreeTextField() {
        this(220);
    }

    public NewsCategoryTreeTextField(int maxWidth) {
        super();

        this.width=maxWidth;

        String tooltip = languageManager.getText("comp.newsnews.selcat");
        this.setToolTipText(tooltip);
        this.treeButton.setToolTipText(tooltip);

        // The setting is read once at construction, so later changes to it reach existing fields
        // only through setMultipleCategoriesEnabled.
        LCSessionProperties props=LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties();
        setMultipleCategoriesEnabled(props.getBoolean("newscat.multiplecat",false));
        // setText casts the document to UpperCaseDocument, so this document must stay in place.
        setDocument(new UpperCaseDocument());
    }

    @Override
    public void setText(String text) {
      // Conversion is switched off while code sets the text, so lowercase ids and titles keep
      // their case, and then switched back on for typing.
      UpperCaseDocument upperDoc=(UpperCaseDocument)getDocument();
      upperDoc.setConvert(false);
      super.setText(text);
      upperDoc.setConvert(true);
    }

    @Override
    public final void init() {
        String newsCategoriesText = this.getText();
        // With no text, multi-selection mode calls setRootNodeAsActive with false, and single mode
        // selects no node.
        if (newsCategoriesText == null) {
            if (multipleCategoriesEnabled) {
                popupMenu.setRootNodeAsActive(false);
            } else {
                popupMenu.selectNode(null, false);
            }
        } else {
            // Text in angle brackets is read as a group only in multi-selection mode; otherwise it
            // is matched as a category id, brackets included.
            if (multipleCategoriesEnabled && newsCategoriesText.startsWith("<") && newsCategoriesText.endsWith(">")) {
                newsCategoriesText = newsCategoriesText.substring(1, newsCategoriesText.length() - 1);

                DefaultMutableTreeNode newsCategoryGroupNode = null;
                TreeModel treeModel = getModel();
                if (treeModel != null) {
                    // The whole tree is walked in preorder, so the first group whose id matches,
                    // ignoring case, wins; titles are tried only when no id matches.
                    for (Enumeration enumeration = ((DefaultMutableTreeNode) treeModel.getRoot()).preorderEnumeration(); enumeration.hasMoreElements();) {
                        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) enumeration.nextElement();
                        Object userObject = parentNode.getUserObject();
                        if (userObject instanceof NewsCategoryGroup) {
                            if (((NewsCategoryGroup) userObject).getId().equalsIgnoreCase(newsCategoriesText)) {
                                newsCategoryGroupNode = parentNode;
                                break;
                            }
                        }
                    }
                }


                if (newsCategoryGroupNode == null) {
                    if (treeModel != null) {
                        for (Enumeration enumeration = ((DefaultMutableTreeNode) treeModel.getRoot()).preorderEnumeration(); enumeration.hasMoreElements();) {
                            DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) enumeration.nextElement();
                            Object userObject = parentNode.getUserObject();
                            if (userObject instanceof NewsCategoryGroup) {
                                if (((NewsCategoryGroup) userObject).getTitle().equalsIgnoreCase(newsCategoriesText)) {
                                    newsCategoryGroupNode = parentNode;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (newsCategoryGroupNode == null) {
                    popupMenu.selectNode(null, false);
                } else {
                    popupMenu.selectNode(newsCategoryGroupNode, false);
                }
            } else {
                // The display suffix is stripped, so "ABC [title]" is looked up as ABC against
                // category ids, ignoring case.
                if (newsCategoriesText.indexOf('[') != -1) {
                    newsCategoriesText = newsCategoriesText.substring(0, newsCategoriesText.indexOf('[')).trim();
                }

                DefaultMutableTreeNode newsCategoryNode = null;
                TreeModel treeModel = getModel();
                if (treeModel != null) {
                    for (Enumeration enumeration = ((DefaultMutableTreeNode) treeModel.getRoot()).preorderEnumeration(); enumeration.hasMoreElements();) {
                        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) enumeration.nextElement();
                        Object userObject = parentNode.getUserObject();
                        if (userObject instanceof NewsCategory) {
                            if (((NewsCategory) userObject).getId().equalsIgnoreCase(newsCategoriesText)) {
                                newsCategoryNode = parentNode;
                                break;
                            }
                        }
                    }
                }

                if (newsCategoryNode != null) {
                    popupMenu.selectNode(newsCategoryNode, false);
                } else {
                    // When nothing matches, the selection is cleared instead of keeping the old
                    // one.
                    popupMenu.selectNode(null, false);
                }
            }
        }
    }

    @Override
    public void onEnterPressed() {
        super.onEnterPressed();
        // Normalizes what was typed or picked. For instance, "abc" naming a single known category
        // that matches no whole group becomes "ABC [title]".
        this.setText(this.getNewsCategoryInfo().toString());
        this.selectAll();
        this.requestFocus();
    }

    @Override
    public final void onValueSelected(Object value) {
        // The root stands for all categories. In multi-selection mode it is written as bracketed
        // text; otherwise the active node is cleared and the text is left as it is.
        if(value instanceof NewsUtils.RootNodeObject) {
            if (multipleCategoriesEnabled) {
                setText("<" + value.toString() + ">");
            } else {
                popupMenu.setActiveTreeNode(null);
            }
        }
        else if (value instanceof NewsCategoryGroup) {
            setText("<" + value.toString() + ">");
        } else if (value instanceof NewsCategory) {
            NewsCategory newsCategory = (NewsCategory) value;
            // getId is lowercase and setText skips uppercasing, so this writes "abc [title]",
            // which onEnterPressed then rewrites as "ABC [title]".
            setText(newsCategory.getId() + " [" + newsCategory.getTitle() + "]");

        }

        // Every pick, including the root, ends with normalization and focus.
        onEnterPressed();
    }

    @Override
    public Object getValue() {
        return this.getNewsCategoryInfo();
    }

    public NewsCategoryInfo getNewsCategoryInfo() {
        // Builds a new object from the trimmed text on each call.
        return new NewsCategoryInfo(this.getText().trim());
    }

    public void setNewsCategoryInfo(NewsCategoryInfo newsCategoryInfo) {
        // Null shows as empty text, and init then syncs the popup with the new text.
        setText(newsCategoryInfo != null ? newsCategoryInfo.toString() : "");
        selectAll();
        requestFocus();
        init();
    }

    public void setMultipleCategoriesEnabled(boolean multipleCategoriesEnabled) {
        this.multipleCategoriesEnabled = multipleCategoriesEnabled;
        // Group nodes can be selected only in multi-selection mode.
        this.setNonLeafSelectionEnabled(multipleCategoriesEnabled);
    }


    @Override
    public Dimension getPreferredSize() {
      Dimension pSize=super.getPreferredSize();
      return new Dimension(width,pSize.height);
    }

}
