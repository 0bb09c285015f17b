/*
 * Starts a KoalaPlayer on a new SquareRoot component from main.
 */
package com.peltalor.tf.examples;

import com.peltalor.tf.core.KoalaPlayer;
import com.peltalor.tf.testcomponents.SquareRoot;

/** Example: plays the SquareRoot test component in a KoalaPlayer window (Test, Clone, Load, Save). */
public class PlaySquareRoot {

   public static void main(String[] args) {
      KoalaPlayer.execute(new SquareRoot());
   }
}
