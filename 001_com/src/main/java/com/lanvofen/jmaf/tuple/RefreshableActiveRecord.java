/*
 * ActiveRecord that can be refreshed and have its subscription reset.
 */
package com.lanvofen.jmaf.tuple;

public interface RefreshableActiveRecord extends ActiveRecord {
   void refresh();

   void resetSubscription();
}
