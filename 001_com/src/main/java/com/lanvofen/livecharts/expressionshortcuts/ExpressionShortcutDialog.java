/*
 * Shows a form for one expression shortcut in Add, Copy or Edit mode and, on confirmation, builds
 * a fresh ExpressionShortcut from the fields and passes it back to the owning
 * ExpressionShortcutsPanel. Add starts empty, Copy pre-fills everything except the name, and Edit
 * pre-fills everything but locks the name. Confirmation validates the input against the owner's
 * list and its expression check. On any failure it shows an error, refocuses the offending field
 * and leaves the dialog open; otherwise it hides the dialog, and showDialog disposes it.
 */
package com.lanvofen.livecharts.expressionshortcuts;

import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTextArea;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.common.LCUppercaseTextField;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public final class ExpressionShortcutDialog extends CommonDialog
{
  private LCTextField nameField;
  private LCTextField expressionField;
  private LCTextField categoryField;
  private LCTextArea descriptionArea;
  private ExpressionShortcutsPanel owner;
  /**
   * Shortcut the dialog was opened for; null in Add mode, and in Edit mode the exact object the
   * owner replaces.
   */
  private ExpressionShortcut originalShortcut;
  private DialogMode mode;

  public enum DialogMode
  {Add, Edit, Copy}

  /**
   * Every mode except Add reads the given shortcut, so only Add may pass null.
   */
  public ExpressionShortcutDialog(ExpressionShortcut shortcut, ExpressionShortcutsPanel owner, DialogMode mode)
  {
    this.mode = mode;
    switch (mode)
    {
      case Add:
        setTitle(languageManager.getText("comp.exprshortcuts.addshortcut"));
        break;
      case Copy:
        setTitle(languageManager.getText("comp.exprshortcuts.copyshortcut"));
        break;
      case Edit:
        setTitle(languageManager.getText("comp.exprshortcuts.editshortcut"));
        break;
    }
    this.originalShortcut = shortcut;
    this.owner = owner;

    nameField = new LCUppercaseTextField(10);
    expressionField = new LCUppercaseTextField(30);
    categoryField = new LCTextField(10);
    descriptionArea = new LCTextArea(5, 30);
    descriptionArea.setLineWrap(false);

    // Copy leaves the name blank so a new, unique name must be entered; Edit shows the name but
    // disables it, so the name is the part that stays fixed.
    if (mode != DialogMode.Add)
    {
      if (mode == DialogMode.Edit)
      {
        nameField.setText(this.originalShortcut.getName());
      }
      expressionField.setText(this.originalShortcut.getExpression());
      categoryField.setText(this.originalShortcut.getCategory());
      descriptionArea.setText(this.originalShortcut.getDescription());

      if (mode == DialogMode.Edit)
      {
        nameField.setEnabled(false);
      }
    }

    // Puts the caret at the start so the scroll pane shows the top of the description rather than
    // its end.
    descriptionArea.setCaretPosition(0);
    LCScrollPane lcScrollPane = new LCScrollPane(descriptionArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    GridPanel panel = new GridPanel();
    panel.setBorder(new EmptyBorder(2, 2, 2, 2));
    panel.addTitledPanel("main", "", 0, 0, 1, 1);

    panel.addComponentRow("main", new Component[]{
            new LCLabel(languageManager.getText("comp.exprshortcuts.name").concat(":"))
        }, 0, 0, 1, 1, 0);
    panel.addComponentRow("main", new Component[]{
            nameField
        }, 1, 0, 1, 1, 0);

    panel.addComponentRow("main", new Component[]{
            new LCLabel(languageManager.getText("comp.exprshortcuts.expression").concat(":"))
        }, 0, 1, 1, 1, 0);
    panel.addComponentRow("main", new Component[]{
            expressionField
        }, 1, 1, 2, 1, 0);

    panel.addComponentRow("main", new Component[]{
            new LCLabel(languageManager.getText("comp.exprshortcuts.category").concat(":"))
        }, 0, 2, 1, 1, 0);
    panel.addComponentRow("main", new Component[]{
            categoryField
        }, 1, 2, 1, 1, 0);

    // Anchors the description label to the top so it lines up with the first line of the taller
    // scroll pane beside it.
    panel.getInnerConstants().anchor = GridBagConstraints.NORTH;
    panel.addComponentRow("main", new Component[]{
            new LCLabel(languageManager.getText("comp.exprshortcuts.description").concat(":"))
        }, 0, 3, 1, 1, 0);
    // The description spans two columns and five grid rows, matching the expression field's
    // two-column width.
    panel.addComponentRow("main", new Component[]{
            lcScrollPane
        }, 1, 3, 2, 5, 0);

    addComponent("name", nameField);
    addComponent("expression", expressionField);
    addComponent("category", categoryField);
    addComponent("description", descriptionArea);

    Container cp = getContentPane();
    cp.setLayout(new BorderLayout());
    cp.add(panel, BorderLayout.CENTER);

    JPanel southPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
    southPanel.add(createOkButton());
    southPanel.add(createCancelButton());
    cp.add(southPanel, BorderLayout.SOUTH);

    pack();
  }

  /**
   * Centres on the owning panel, shows the dialog, and disposes it once setVisible returns.
   */
  public final void showDialog()
  {
    GuiUtil.centerComponentOn(this, owner);
    setVisible(true);
    dispose();
  }

  /**
   * Add and Copy check, in this order, a name clash in the owner's list, an empty name, forbidden
   * characters and the expression; Edit checks only the expression.
   */
  @Override
  protected final void onConfirm()
  {
    if (mode != DialogMode.Edit)
    {
      // Trimmed, so '  ABC ' is stored and compared as 'ABC'.
      String newName = nameField.getText().trim();

      if (owner.containsName(newName))
      {
        GuiUtil.showErrorDialog(this, languageManager.format3(
            "comp.exprshortcuts.erroralreadyused", new Object[]{newName}));
        requestFieldFocus(nameField);
        return;
      }

      if (newName.equals(""))
      {
        GuiUtil.showErrorDialog(this, languageManager.getText(
            "comp.exprshortcuts.erroremptyname"));
        requestFieldFocus(nameField);
        return;
      }

      // Quotes, commas and semicolons are refused: commas and semicolons separate fields and
      // entries in the stored form, and single quotes around a name are stripped when it is looked
      // up.
      if (
          newName.contains("'") ||
          newName.contains("\"") ||
          newName.contains(",") ||
          newName.contains(";"))
      {
        GuiUtil.showErrorDialog(this, languageManager.getText(
            "comp.exprshortcuts.errorinvalidname"));
        requestFieldFocus(nameField);
        return;
      }

      if (ExpressionShortcutsPanel.isValidExpression(expressionField.getText()))
      {
        ExpressionShortcut newShortcut = new ExpressionShortcut();
        newShortcut.setName(newName);
        newShortcut.setExpression(expressionField.getText());
        newShortcut.setCategory(categoryField.getText());
        newShortcut.setDescription(descriptionArea.getText());

        // The owner appends the shortcut and selects it in its table; hiding the dialog then ends
        // it.
        owner.addShortcut(newShortcut);
        setVisible(false);
      }
      else
      {
        GuiUtil.showErrorDialog(this, languageManager.getText(
            "comp.exprshortcuts.errorinvalidexpr"));
        requestFieldFocus(expressionField);
        return;
      }
    }
    else //edit mode
    {
      // The name field is disabled in Edit mode, so its text is the original name and needs no
      // further checks.
      String newName = nameField.getText();

      if (ExpressionShortcutsPanel.isValidExpression(expressionField.getText()))
      {
        ExpressionShortcut newShortcut = new ExpressionShortcut();
        newShortcut.setName(newName);
        newShortcut.setExpression(expressionField.getText());
        newShortcut.setCategory(categoryField.getText());
        newShortcut.setDescription(descriptionArea.getText());

        // The owner locates the original by identity and puts the new object at the same position.
        owner.replaceShortcut(originalShortcut, newShortcut);
        setVisible(false);
      }
      else
      {
        GuiUtil.showErrorDialog(this, languageManager.getText("comp.exprshortcuts.errorinvalidexpr"));
        requestFieldFocus(expressionField);
        return;
      }
    }
  }

  /**
   * Defers the focus request with invokeLater so it runs after the current event handling,
   * including the error dialog call, has finished.
   */
  private void requestFieldFocus(final JComponent component)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public final void run()
      {
        component.requestFocus();
      }
    });
  }
}
