package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.property.PropertyListener;

final class TwoPointAnnotation$MyRepaintOnPropertyChangedListener
      implements PropertyListener
{
   private TwoPointAnnotation owner;


   TwoPointAnnotation$MyRepaintOnPropertyChangedListener(TwoPointAnnotation
                                                           owner)
   {
      this.owner = owner;
   }


   /**
    * Repaints the owner's layer. A change made while the owner is detached is ignored.
    */
   public final void onChanged()
   {
      if (owner.layer != null)
         owner.layer.invalidate();
   }
}
