/*
 * Provides a Swing test component that holds a value, an expected square root and a computed
 * result in three text fields placed through Gui. set and get move the three strings in and out in
 * the same order, so an array from get can restore the form through set. test reads the fields,
 * writes the computed root into the result field and compares it with the expected value within a
 * fixed tolerance.
 */
package com.peltalor.tf.testcomponents;

import com.peltalor.tf.core.KoalaComponent;
import com.peltalor.tf.swingstuff.Gui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JTextField;

public class SquareRoot extends KoalaComponent<String[]> {

   private final static long serialVersionUID = -1;
   
   // gui components
   private final JTextField txtValue_ = new JTextField();
   private final JTextField txtExpected_ = new JTextField();
   private final JTextField txtResult_ = new JTextField();
   
   
   public SquareRoot() {
   // set layout
      final Gui g = new Gui();
      g.set(g.head(" Square Root"), 10, 10, -10, 30 );
      g.set(g.description("Fill the two fields below and check the correctness of the\nsquare root function."), 10, 50, -10, 35);
      g.set("Value:   ", 10, 110, 90, 18);
      g.set(txtValue_, 100, 110, -10, 18);
      g.set("Expected:", 10, 130, 90, 18);
      g.set(txtExpected_, 100,130, -10, 18);
      g.set("Result:", 10, 150, 90, 18);
      g.set(txtResult_, 100, 150, -10, 18);
      // test overwrites this field on every run, so it is locked against typing and coloured apart
      // from the input fields.
      txtResult_.setEditable(false);
      txtResult_.setBackground(Color.ORANGE);
      this.setLayout(new BorderLayout());
      this.add(g.panel);
   }

   
   @Override
   public void set(String[] values) {
      // Expects at least three entries, in value, expected, result order; a shorter array throws
      // ArrayIndexOutOfBoundsException.
      txtValue_.setText(values[0]);
      txtExpected_.setText(values[1]);
      txtResult_.setText(values[2]);
   }


   @Override
   public String[] get() {
      final String[] data = new String[3];
      data[0] = txtValue_.getText();
      data[1] = txtExpected_.getText();
      data[2] = txtResult_.getText();
      return data;
   }


   @Override
   public String test() throws Exception {
   // A non-numeric value makes parseDouble throw NumberFormatException, which leaves test before
   // the result field is updated.
   final double v = Double.parseDouble(txtValue_.getText());
   // calculate the square root
      final double sqr = Math.sqrt(v);
      txtResult_.setText(String.valueOf(sqr));
      final double exp = Double.parseDouble(txtExpected_.getText());
   // calculate the difference
      double delta = sqr - exp;
      // get the Absolute value
      delta = Math.abs(delta);
      // minimal accepted delta
      if (delta < 0.05)
         return SUCCESS;
      // Example: value 2 with expected 1.41 gives a delta of about 0.0042, so SUCCESS; expected
      // 1.5 gives about 0.086 and this message. A negative value yields NaN, whose comparison is
      // false, so it always ends here.
      return "The Expected result '" + exp + "' is different from " + sqr;      
   }

}
