/*
 * Builds a number spinner whose editor is a single formatted text field, with a custom border and
 * an LCSpinnerUI that supplies painted arrow buttons. Values flow both ways. A model change
 * reaches the field through stateChanged, and a committed field value reaches the model through
 * propertyChange, which restores the old value if the model rejects the new one.
 * NumberEditorFormatter converts text to the model's value class and reads its minimum and maximum
 * from the model. The editor needs a SpinnerNumberModel; any other model makes its constructor
 * throw IllegalArgumentException.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public final class LCSpinner extends JSpinner {

   /**
    * The editor panel acts as its own LayoutManager for its one child, and listens both to the
    * spinner and to the field.
    */
   final class LCSpinnerNumberEditor extends JPanel
         implements LayoutManager, PropertyChangeListener, ChangeListener {
      public LCSpinnerNumberEditor(JSpinner spinner) {
         // The DecimalFormat pattern shows up to two fraction digits.
         this(spinner, "#.##");
      }

      public LCSpinnerNumberEditor(JSpinner spinner, String pattern) {
         this(spinner, new DecimalFormat(pattern));
      }

      private LCSpinnerNumberEditor(final JSpinner spinner, final DecimalFormat formatter) {
         super(null);
         final JFormattedTextField ftf = new LCFormattedTextField();
         ftf.setBorder(null);
         ftf.setName("Spinner.formattedTextField");
         // Seeds the field before this panel listens to it, so this first value event is not
         // handled here.
         ftf.setValue(spinner.getValue());
         ftf.addPropertyChangeListener(this);
         ftf.setEditable(false);

         final String toolTipText = spinner.getToolTipText();
         if (toolTipText != null) {
            ftf.setToolTipText(toolTipText);
         }

         add(ftf);
         // The panel lays itself out, stretching the field to fill it.
         setLayout(this);
         // Registers for model changes so stateChanged can copy them into the field.
         spinner.addChangeListener(this);

         final SpinnerModel model = spinner.getModel();
         if (!(model instanceof SpinnerNumberModel)) {
            throw (new IllegalArgumentException("model not a SpinnerNumberModel"));
         }
         final SpinnerNumberModel spinnerNumberModel = (SpinnerNumberModel) model;
         // The formatter is bound to the model, so its range checks use the model's bounds and
         // parsed values take the model value's class.
         final NumberEditorFormatter formatter1 = new NumberEditorFormatter((SpinnerNumberModel) model, formatter);
         final DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter1);
         ftf.setEditable(true);
         ftf.setFormatterFactory(factory);

         ftf.setHorizontalAlignment(SwingConstants.RIGHT);

         try {
            final String minString = formatter1.valueToString(spinnerNumberModel.getMinimum());
            final String maxString = formatter1.valueToString(spinnerNumberModel.getMaximum());
            // The column count fits the longer formatted bound: minimum 0 and maximum 100 format
            // as '0' and '100' under '#.##', giving 3 columns. A ParseException keeps the field's
            // default column count.
            ftf.setColumns(Math.max(minString.length(), maxString.length()));
         } catch (ParseException e) {
         }
      }


      /**
       * Walks up the parent chain. It returns null until setEditor has placed this panel inside a
       * spinner, and propertyChange uses that null to ignore earlier events.
       */
      public final JSpinner getSpinner() {
         for (Component c = this; c != null; c = c.getParent()) {
            if (c instanceof JSpinner) {
               return (JSpinner) c;
            }
         }
         return (null);
      }

      public final JFormattedTextField getTextField() {
         // The field is the only child ever added, so it is always at index 0.
         return ((JFormattedTextField) getComponent(0));
      }


      public final void stateChanged(ChangeEvent e) {
         JSpinner spinner = (JSpinner) (e.getSource());
         // Copies the model value into the field. The value event this fires sends the same value
         // back to the spinner, which the number model does not count as a change.
         getTextField().setValue(spinner.getValue());
      }


      public final void propertyChange(final PropertyChangeEvent e) {
         JSpinner spinner = getSpinner();
         if (spinner == null) {
            // Indicates we aren't installed anywhere.
            return;
         }

         Object source = e.getSource();
         String name = e.getPropertyName();
         if ((source instanceof JFormattedTextField) && "value".equals(name)) {
            // Saved before the update so the field can be reset to it if the model rejects the
            // field's value.
            Object lastValue = spinner.getValue();

            // Try to set the new value
            try {
               spinner.setValue(getTextField().getValue());
            } catch (IllegalArgumentException iae) {
               // SpinnerModel didn't like new value, reset
               try {
                  ((JFormattedTextField) source).setValue(lastValue);
               } catch (IllegalArgumentException iae2) {
                  // Still bogus, nothing else we can do, the
                  // SpinnerModel and JFormattedTextField are now out
                  // of sync.
               }
            }
         }
      }

      public final void addLayoutComponent(String name, Component child) {
      }


      public final void removeLayoutComponent(Component child) {
      }

      /**
       * Returns the combined horizontal and vertical insets of the container.
       */
      private static Dimension insetSize(Container parent) {
         Insets insets = parent.getInsets();
         int w = insets.left + insets.right;
         int h = insets.top + insets.bottom;
         return new Dimension(w, h);
      }


      /**
       * Preferred size is the field's preferred size plus insets: 1-pixel insets on each side
       * around a 40x14 field give 42x16.
       */
      public final Dimension preferredLayoutSize(Container parent) {
         Dimension size = insetSize(parent);
         if (parent.getComponentCount() > 0) {
            Dimension childSize = getComponent(0).getPreferredSize();
            size.width += childSize.width;
            size.height += childSize.height;
         }
         return size;
      }


      public final Dimension minimumLayoutSize(Container parent) {
         Dimension size = insetSize(parent);
         if (parent.getComponentCount() > 0) {
            Dimension childSize = getComponent(0).getMinimumSize();
            size.width += childSize.width;
            size.height += childSize.height;
         }
         return size;
      }


      /**
       * Stretches the field over the whole area inside the insets.
       */
      public final void layoutContainer(final Container parent) {
         if (parent.getComponentCount() > 0) {
            final Insets insets = parent.getInsets();
            final int w = parent.getWidth() - (insets.left + insets.right);
            final int h = parent.getHeight() - (insets.top + insets.bottom);
            getComponent(0).setBounds(insets.left, insets.top, w, h);
         }
      }

      /**
       * Return the <code>DecimalFormat</code> object that the formatter of the
       * underlying <code>JFormattedTextField</code> is using.
       *
       * @return the <code>DecimalFormat</code> object the format and parse
       *         numbers with.
       * @see LCSpinnerNumberEditor#getTextField
       */
      public final DecimalFormat getFormat() {
         // Both casts hold for the formatter this editor installs, a NumberEditorFormatter over a
         // DecimalFormat.
         final NumberFormatter formatter = (NumberFormatter) getTextField().getFormatter();
         return (DecimalFormat) formatter.getFormat();
      }

      /**
       * Return the <code>SpinnerNumberModel</code> that defines the
       * values in the spinner that this <code>LCSpinnerNumberEditor</code> appears
       * in.
       *
       * @return Returns the <code>SpinnerNumberModel</code> that defines
       *         the values in the spinner this <code>LCSpinnerNumberEditor</code> appears in.
       * @see #getFormat
       */
      public final SpinnerNumberModel getModel() {
         // Valid only once the editor sits in a spinner; before that, getSpinner returns null.
         return (SpinnerNumberModel) getSpinner().getModel();
      }
   }

   /**
    * A NumberFormatter whose bounds are kept in the spinner's model instead of in the formatter
    * itself.
    */
   final class NumberEditorFormatter extends NumberFormatter {
      private final SpinnerNumberModel model;

      NumberEditorFormatter(SpinnerNumberModel model, NumberFormat numberFormat) {
         super(numberFormat);
         this.model = model;
         // Parsed text is converted to the class of the model's current value, for example Integer
         // for an Integer model, so values passed to spinner.setValue match it. The model must
         // already hold a non-null value.
         setValueClass(model.getValue().getClass());
      }

      public final void setMinimum(Comparable min) {
         model.setMinimum(min);
      }

      public final Comparable getMinimum() {
         return ((Comparable) (model.getMinimum()));
      }

      public final void setMaximum(Comparable max) {
         model.setMaximum(max);
      }

      public final Comparable getMaximum() {
         return ((Comparable) (model.getMaximum()));
      }
   }


   public LCSpinner() {
      // Default number model: value 0, step 1, no minimum or maximum.
      this(new SpinnerNumberModel());
   }

   public LCSpinner(SpinnerModel model) {
      this(model, null);
   }

   public LCSpinner(SpinnerModel model, String pattern) {
      super(model);
      final LCSpinner spinner = this;
      setBorder(new LCControlsBorder());
      final LCProperties properties = LCProperties.getInstance();
      // Replaces the UI and, below, the editor that the JSpinner constructor created.
      setUI(new LCSpinnerUI(spinner, properties));
      // Uses the '#.##' editor when CommonUtils.isEmpty holds for the pattern; the model-only
      // constructor passes null here.
      final LCSpinnerNumberEditor editor = CommonUtils.isEmpty((Object) pattern)
            ? new LCSpinnerNumberEditor(spinner) : new LCSpinnerNumberEditor(spinner, pattern);
      // Repaints the whole spinner when the field gains or loses focus, so the arrow buttons
      // redraw their edge color from the field's focus state.
      editor.getTextField().addFocusListener(new FocusAdapter() {
         public final void focusGained(final FocusEvent e) {
            spinner.repaint();
         }

         public final void focusLost(final FocusEvent e) {
            spinner.repaint();
         }
      });
      setEditor(editor);
   }

   /**
    * Keeps the preferred width but fixes the preferred height at 16 pixels.
    *
    */
   public final Dimension getPreferredSize() {
      Dimension size = super.getPreferredSize();
      return new Dimension(size.width, 16);
   }

   /**
    * Commits the currently edited value. This is passed on to
    * the current editor, which pushes the value to the
    * <code>SpinnerModel</code>.
    *
    * @throws java.text.ParseException if the edited value can't be parsed
    */
   public final void commitEdit() throws java.text.ParseException {
      // Handles only the two editor kinds; with any other editor this does nothing.
      JComponent editor = getEditor();
      if (editor instanceof JSpinner.DefaultEditor) {
         JSpinner.DefaultEditor defEditor = (JSpinner.DefaultEditor) editor;
         defEditor.commitEdit();
      } else if (editor instanceof LCSpinnerNumberEditor) {
         LCSpinnerNumberEditor lcne = (LCSpinnerNumberEditor) editor;
         JFormattedTextField textField = lcne.getTextField();
         // Parses the field's text. On success the field fires its value event, and propertyChange
         // pushes the value into the spinner. Text that fails to parse or lies outside the model's
         // bounds throws ParseException.
         textField.commitEdit();
      }
   }

   /**
    * @return the text field of the number editor.
    */
   public final JTextField getTextField() {
      // Assumes the editor is still an LCSpinnerNumberEditor; any other editor makes the cast
      // throw ClassCastException.
      LCSpinnerNumberEditor edit = (LCSpinnerNumberEditor) getEditor();
      return edit.getTextField();
   }

}
