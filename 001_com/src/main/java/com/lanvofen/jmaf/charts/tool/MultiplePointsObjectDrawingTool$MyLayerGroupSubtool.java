package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.ConstControlPoint;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.annotation.Annotation;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;

final class MultiplePointsObjectDrawingTool$MyLayerGroupSubtool extends ArrayUtil
{
   /**
    * Count of control points placed so far, from 0 to controlPoints.length; -1 while no annotation
    * is in progress.
    */
   int index = -1;
   Layer layer;
   Annotation annotation;
   ConstControlPoint[] controlPoints;
   LayerGroup layerGroup;
   private MultiplePointsObjectDrawingTool$MyLayerGroupSubtool$MyMouseListener mouseListener = new MultiplePointsObjectDrawingTool$MyLayerGroupSubtool$MyMouseListener( this );
   final MultiplePointsObjectDrawingTool tool;


   public MultiplePointsObjectDrawingTool$MyLayerGroupSubtool( MultiplePointsObjectDrawingTool tool, LayerGroup layerGroup )
   {
      super( layerGroup );
      this.tool = tool;
      if ( Debug.assertsEnabled )
         Debug.assertTrue( layerGroup != null );

      this.layerGroup = layerGroup;
      this.layerGroup.addMouseListener( this.mouseListener );
      this.layerGroup.addMouseMotionListener( this.mouseListener );
   }

   @Override
   public final void refresh()
   {
      // Detaches both listeners added in the constructor, so this layer group stops driving
      // annotation placement.
      this.layerGroup.removeMouseListener( this.mouseListener );
      this.layerGroup.removeMouseMotionListener( this.mouseListener );
   }

   /**
    * Precondition: no annotation is pending. The mouse listener calls setDateTimeAndValue on these
    * points, so each must be non-null.
    */
   void startAnnotation()
   {
      if ( Debug.assertsEnabled )
         Debug.assertTrue( annotation == null  );
        annotation = (Annotation)tool.objectFactory.createObject();
        this.controlPoints = this.annotation.getControlPoints();
        this.index = 0;
      if ( Debug.parametersChecked )
      {
         ConstControlPoint[] points = this.controlPoints;
         int count = points.length;

         for ( int i = 0; i < count; ++i )
         {
            ConstControlPoint point = points[ i ];
            Debug.requireTrue( point != null );
         }
      }

   }
}
