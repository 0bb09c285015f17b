/*
 * Builds one shared registry of annotation factories, each registered under the fixed string its
 * getName returns, and looks the selection factory up again by that name. The factories come in
 * two kinds. Tool-only factories return no annotation and only build interaction tools. Drawing
 * factories create an annotation, optionally restored from a serialized string, and also build a
 * drawing tool that holds the factory itself. Each createTool takes the tool that should follow
 * the new one and, except for the selection factory, links it with setNextTool, so callers can
 * assemble a chain of tools. TextFactory combines both kinds: it restores text annotations and
 * builds text tools.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.tool.ChartTool;
import com.lanvofen.jmaf.charts.tool.LevelLineTool;
import com.lanvofen.jmaf.charts.tool.ManipulationTool;
import com.lanvofen.jmaf.charts.tool.MultiplePointsObjectDrawingTool;
import com.lanvofen.jmaf.charts.tool.ObjectDrawingTool;
import com.lanvofen.jmaf.charts.tool.TextTool;
import com.lanvofen.jmaf.charts.tool.ZoomInTool;
import com.lanvofen.jmaf.charts.tool.ZoomOutTool;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.ObjectFactory;
import com.lanvofen.util.i18n.LanguageManager;

import javax.swing.Icon;

public final class JmafAnnotationFactoryRegistry extends AnnotationFactoryRegistry
{
 /**
  * Static so that the inner factory classes, and Line through its inherited reference, all read
  * descriptions from the same language manager.
  */
 private static LanguageManager languageManager = LanguageManager.getInstance();
 /**
  * Created on the first getInstance call; every later call returns the same registry, so all
  * factories are built exactly once.
  */
 private static JmafAnnotationFactoryRegistry instance;

 public static JmafAnnotationFactoryRegistry getInstance()
 {
  // Lazy creation: nothing is constructed until the first caller asks, and the check-then-assign
  // has no locking around it.
  if (instance == null) {
   instance = new JmafAnnotationFactoryRegistry();
  }
  return instance;
 }

 /**
  * The factories are non-static inner classes, so each needs an enclosing registry instance; this
  * is why they are only built here, in the private constructor.
  */
 private JmafAnnotationFactoryRegistry()
 {
  // Seventeen factories are registered in this order. Each is keyed by its getName string, so two
  // factories must never return the same name.
  register(new SelectionFactory());
  register(new LineFactory());
  register(new LevelLineFactory());
  register(new RayFactory());
  register(new TextFactory());
  register(new GannFanFactory());
  register(new FibonacciFanFactory());
  register(new FibonacciArcFactory());
  register(new FibonacciRetracementFactory());
  register(new FibonacciExtensionFactory());
  register(new SpeedResistanceFanFactory());
  register(new SpeedResistanceArcFactory());
  register(new RectangleFactory());
  register(new EllipseFactory());
  register(new CycleToolFactory());
  register(new ZoomInFactory());
  register(new ZoomOutFactory());
 }

 @Override
 public final AnnotationFactory getSelectionFactory()
 {
  // This literal must stay equal to SelectionFactory.getName, or the lookup finds nothing.
  return getFactory("SelectionTool");
 }

 public final class SelectionFactory extends ToolAnnotationFactory
 {
  public final String getName()
  {
   return "SelectionTool";
  }

  public final String getDescription()
  {
   return languageManager.getText("comp.chart.tool.select");
  }

  /**
   * The next argument is not linked here, so a ManipulationTool built by this factory has no
   * following tool. Its icons are set after construction instead of being passed to the
   * constructor.
   */
  public final ChartTool createTool(ChartTool next)
  {
   ManipulationTool selectionTool = new ManipulationTool(getDescription());
   selectionTool.setIcon(ResourceManager.selectionStateIcon);
   selectionTool.setSelectedIcon(ResourceManager.selectionDarkIcon);
   return selectionTool;
  }
 }

 public final class ZoomInFactory extends ToolAnnotationFactory {
  public final String getName()
  {
   return "ZoomIn";
  }

  public final String getDescription()
  {
   return languageManager.getText("comp.chart.tool.zin");
  }

  /**
   * Unlike the drawing factories, which return the state-icon info object, this returns the plain
   * Icon taken from it.
   */
  public final Icon getIcon()
  {
   return ResourceManager.zoomInStateIcon.getIcon();
  }
  public final Icon getSelectedIcon()
  {
   return ResourceManager.zoomInDarkIcon;
  }

  /**
   * The zoom tool is linked to the next tool, so the chain continues after zooming.
   */
  public final ChartTool createTool(ChartTool next)
  {
   ZoomInTool zoomInTool = new ZoomInTool(getDescription());
   zoomInTool.setNextTool(next);
   return zoomInTool;
  }
 }

 public final class ZoomOutFactory extends ToolAnnotationFactory {
  public final String getName()
  {
   return "ZoomOut";
  }

  public final String getDescription()
  {
   return languageManager.getText("comp.chart.tool.zout");
  }


  /**
   * No icon methods are defined for this factory in this file, unlike ZoomInFactory.
   */
  public final ChartTool createTool(ChartTool next)
  {
   ZoomOutTool zoomOutTool = new ZoomOutTool(getDescription());
   zoomOutTool.setNextTool(next);
   return zoomOutTool;
  }
 }

 public final class LevelLineFactory extends ToolAnnotationFactory
 {
  public final String getName()
  {
   return "LevelLine";
  }

  public final String getDescription()
  {
   return languageManager.getText("comp.chart.tool.levelline");
  }


  public final ChartTool createTool(ChartTool next)
  {
   LevelLineTool levelLineTool = new LevelLineTool(getDescription());
   levelLineTool.setNextTool(next);
   return levelLineTool;
  }
 }

 /**
  * Base for factories that only supply tools: createAnnotation is final and returns null for any
  * input, so callers must not expect an object from these names.
  */
 public abstract class ToolAnnotationFactory implements AnnotationFactory
 {
  public final Annotation createAnnotation(String serializedObjectData)
  {
   return null;
  }
 }

 public final class LineFactory extends DrawingAnnotationFactory
 {
  public final String getName()
  {
   return "Line";
  }

  public final String getDescription()
  {
   return languageManager.getText("comp.chart.tool.line");
  }

  @Override
  public final ResourceManager.StateIconInfo getIcon()
  {
   return ResourceManager.lineStateIcon;
  }

  @Override
  public final Icon getSelectedIcon()
  {
   return ResourceManager.lineDarkIcon;
  }

  /**
   * With null data the line keeps the defaults its constructor applied; otherwise loadFromString
   * restores the saved state into the new instance.
   */
  public final Annotation createAnnotation(String serializedObjectData)
  {
   Line line = new Line();
   if (serializedObjectData != null) {
    line.loadFromString(serializedObjectData);
   }
   return line;
  }

 }

 public final class RayFactory extends DrawingAnnotationFactory
 {
  public final String getName()
  {
   return "Ray";
  }

  public final String getDescription()
  {
   return languageManager.getText("comp.chart.tool.ray");
  }

  @Override
  public final ResourceManager.StateIconInfo getIcon()
  {
   return ResourceManager.rayStateIcon;
  }

  @Override
  public final Icon getSelectedIcon()
  {
   return ResourceManager.rayDarkIcon;
  }

  public final Annotation createAnnotation(String serializedObjectData)
  {
   Ray ray = new Ray();
   if (serializedObjectData != null) {
    ray.loadFromString(serializedObjectData);
   }
   return ray;
  }
 }

 /**
  * Implements AnnotationFactory directly rather than through either abstract base, so it gets
  * neither the null-returning createAnnotation nor the ObjectDrawingTool-based createTool.
  */
 public final class TextFactory implements AnnotationFactory
 {
  public final String getName()
  {
   return "Text";
  }

  public final String getDescription()
  {
   return languageManager.getText("comp.chart.tool.text");
  }

  /**
   * A restored text object is given its own TextTool. That tool's next tool is a fresh
   * ManipulationTool labelled with the selection text, not a tool taken from the caller.
   */
  public final Annotation createAnnotation(String serializedObjectData)
  {
   Text text = new Text();
   if (serializedObjectData != null) {
    // Text restores itself through deserialize, not the loadFromString call used by most drawing
    // annotations.
    text.deserialize(serializedObjectData);
   }
   text.setTool(createTextTool(new ManipulationTool(languageManager.getText("comp.chart.tool.select"))));
   return text;
  }

  /**
   * Both this method and createAnnotation go through createTextTool, so every TextTool gets the
   * same description and next-tool linking.
   */
  public final ChartTool createTool(ChartTool next)
  {
   return createTextTool(next);
  }

  private TextTool createTextTool(ChartTool next)
  {
   TextTool textTool = new TextTool(getDescription());
   textTool.setNextTool(next);
   return textTool;
  }

 }

 public final class GannFanFactory extends DrawingAnnotationFactory
 {
  public final String getName()
  {
   return "GannFan";
  }

  public final String getDescription()
  {
   return languageManager.getText("comp.chart.tool.gannfan");
  }

  @Override
  public final ResourceManager.StateIconInfo getIcon()
  {
   return ResourceManager.gannFanStateIcon;
  }

  @Override
  public final Icon getSelectedIcon()
  {
   return ResourceManager.gannFanDarkIcon;
  }

  public final Annotation createAnnotation(String serializedObjectData)
  {
   GannFan gannFanObject = new GannFan();
   if (serializedObjectData != null) {
    gannFanObject.loadFromString(serializedObjectData);
   }
   return gannFanObject;
  }

 }

 public final class FibonacciFanFactory extends DrawingAnnotationFactory
 {
  public final String getName()
  {
   return "FibonacciFan";
  }

  public final String getDescription()
  {
   return languageManager.getText("comp.chart.tool.fibfan");
  }

  @Override
  public final ResourceManager.StateIconInfo getIcon()
  {
   return ResourceManager.fibFanStateIcon;
  }

  @Override
  public final Icon getSelectedIcon()
  {
   return ResourceManager.fibFanDarkIcon;
  }

  public final Annotation createAnnotation(String serializedObjectData)
  {
   FibonacciFan fibonacciFanObject = new FibonacciFan();
   if (serializedObjectData != null) {
    fibonacciFanObject.loadFromString(serializedObjectData);
   }
   return fibonacciFanObject;
  }

 }

 public final class FibonacciArcFactory extends DrawingAnnotationFactory
 {
  public final String getName()
  {
   return "FibonacciArc";
  }

  public final String getDescription()
  {
   return languageManager.getText("comp.chart.tool.fibarc");
  }

  @Override
  public final ResourceManager.StateIconInfo getIcon()
  {
   return ResourceManager.fibArcStateIcon;
  }

  @Override
  public final Icon getSelectedIcon()
  {
   return ResourceManager.fibArcDarkIcon;
  }

  public final Annotation createAnnotation(String serializedObjectData)
  {
   FibonacciArc fibonacciArcObject = new FibonacciArc();
   if (serializedObjectData != null) {
    fibonacciArcObject.loadFromString(serializedObjectData);
   }
   return fibonacciArcObject;
  }

 }

 public final class FibonacciRetracementFactory extends DrawingAnnotationFactory
 {
  public final String getName()
  {
   return "FibonacciRetracement";
  }

  public final String getDescription()
  {
   return languageManager.getText("comp.chart.tool.fibretr");
  }

  @Override
  public final ResourceManager.StateIconInfo getIcon()
  {
   return ResourceManager.fibRetStateIcon;
  }

  @Override
  public final Icon getSelectedIcon()
  {
   return ResourceManager.fibRetDarkIcon;
  }

  public final Annotation createAnnotation(String serializedObjectData)
  {
   FibonacciRetracement fibonacciRetracementObject = new FibonacciRetracement();
   if (serializedObjectData != null) {
    fibonacciRetracementObject.loadFromString(serializedObjectData);
   }
   return fibonacciRetracementObject;
  }

 }

 /**
  * The only factory in this file that extends DrawingThreePointsAnnotationFactory, so its tool is
  * a MultiplePointsObjectDrawingTool instead of an ObjectDrawingTool.
  */
 public final class FibonacciExtensionFactory extends DrawingThreePointsAnnotationFactory
 {
  public final String getName()
  {
   return "FibonacciExtension";
  }

  public final String getDescription()
  {
   return languageManager.getText("comp.chart.tool.fibext");
  }

  @Override
  public final ResourceManager.StateIconInfo getIcon()
  {
   return ResourceManager.fibExtStateIcon;
  }

  @Override
  public final Icon getSelectedIcon()
  {
   return ResourceManager.fibExtDarkIcon;
  }

  public final Annotation createAnnotation(String serializedObjectData)
  {
   FibonacciExtension fibonacciExtensionObject = new FibonacciExtension();
   if (serializedObjectData != null) {
    fibonacciExtensionObject.loadFromString(serializedObjectData);
   }
   return fibonacciExtensionObject;
  }

 }

 public final class SpeedResistanceFanFactory extends DrawingAnnotationFactory
 {
  public final String getName()
  {
   return "SpeedResistanceFan";
  }

  public final String getDescription()
  {
   return languageManager.getText("comp.chart.tool.speedresfan");
  }

  @Override
  public final ResourceManager.StateIconInfo getIcon()
  {
   return ResourceManager.resFanStateIcon;
  }

  @Override
  public final Icon getSelectedIcon()
  {
   return ResourceManager.resFanDarkIcon;
  }

  public final Annotation createAnnotation(String serializedObjectData)
  {
   SpeedResistanceFan speedResistanceFanObject = new SpeedResistanceFan();
   if (serializedObjectData != null) {
    speedResistanceFanObject.loadFromString(serializedObjectData);
   }
   return speedResistanceFanObject;
  }

 }

 public final class SpeedResistanceArcFactory extends DrawingAnnotationFactory
 {
  public final String getName()
  {
   return "SpeedResistanceArc";
  }

  public final String getDescription()
  {
   return languageManager.getText("comp.chart.tool.speedresarc");
  }

  @Override
  public final ResourceManager.StateIconInfo getIcon()
  {
   return ResourceManager.resArcStateIcon;
  }

  @Override
  public final Icon getSelectedIcon()
  {
   return ResourceManager.resArcDarkIcon;
  }

  public final Annotation createAnnotation(String serializedObjectData)
  {
   SpeedResistanceArc speedResistanceArcObject = new SpeedResistanceArc();
   if (serializedObjectData != null) {
    speedResistanceArcObject.loadFromString(serializedObjectData);
   }
   return speedResistanceArcObject;
  }

 }

 public final class RectangleFactory extends DrawingAnnotationFactory
 {
  public final String getName()
  {
   return "Rectangle";
  }

  public final String getDescription()
  {
   return languageManager.getText("comp.chart.tool.rect");
  }

  @Override
  public final ResourceManager.StateIconInfo getIcon()
  {
   return ResourceManager.rectangleStateIcon;
  }

  @Override
  public final Icon getSelectedIcon()
  {
   return ResourceManager.rectangleDarkIcon;
  }

  public final Annotation createAnnotation(String serializedObjectData)
  {
   Rectangle rectangleObject = new Rectangle();
   if (serializedObjectData != null) {
    // Rectangle restores itself with fromString, unlike most annotations here, which use
    // loadFromString.
    rectangleObject.fromString(serializedObjectData);
   }
   return rectangleObject;
  }

 }

 public final class EllipseFactory extends DrawingAnnotationFactory
 {
  public final String getName()
  {
   return "Ellipse";
  }

  public final String getDescription()
  {
   return languageManager.getText("comp.chart.tool.ell");
  }

  @Override
  public final ResourceManager.StateIconInfo getIcon()
  {
   return ResourceManager.ellipseStateIcon;
  }

  @Override
  public final Icon getSelectedIcon()
  {
   return ResourceManager.ellipseDarkIcon;
  }

  public final Annotation createAnnotation(String serializedObjectData)
  {
   Ellipse ellipseObject = new Ellipse();
   if (serializedObjectData != null) {
    // Ellipse also restores through fromString.
    ellipseObject.fromString(serializedObjectData);
   }
   return ellipseObject;
  }

 }

 public final class CycleToolFactory extends DrawingAnnotationFactory
 {
  public final String getName()
  {
   return "CycleTool";
  }

  public final String getDescription()
  {
   return languageManager.getText("comp.chart.tool.cycle");
  }

  @Override
  public final ResourceManager.StateIconInfo getIcon()
  {
   return ResourceManager.cycleStateIcon;
  }

  @Override
  public final Icon getSelectedIcon()
  {
   return ResourceManager.cycleDarkIcon;
  }

  public final Annotation createAnnotation(String serializedObjectData)
  {
   CycleTool cycleToolObject = new CycleTool();
   if (serializedObjectData != null) {
    cycleToolObject.loadFromString(serializedObjectData);
   }
   return cycleToolObject;
  }

 }

 /**
  * Shared base for annotations drawn on the chart. Subclasses supply the name, description, state
  * icon and createAnnotation; this class turns them into a drawing tool.
  */
 public abstract class DrawingAnnotationFactory implements AnnotationFactory
 {
  public ChartTool createTool(ChartTool next)
  {
   // The tool receives the description and both icons, plus this factory wrapped in an
   // ObjectFactory, so one tool class serves every drawing factory.
   ObjectDrawingTool objectDrawingTool = new ObjectDrawingTool(getDescription(), getIcon(), getSelectedIcon(), new ObjectFactory(this));
   objectDrawingTool.setNextTool(next);
   return objectDrawingTool;
  }

  public abstract ResourceManager.StateIconInfo getIcon();

  /**
   * Returns null by default. Every concrete drawing factory in this file overrides it with its own
   * dark icon.
   */
  public Icon getSelectedIcon()
  {
   return null;
  }
 }

 /**
  * Same inputs as DrawingAnnotationFactory, but createTool is final here and builds a
  * MultiplePointsObjectDrawingTool instead.
  */
 public abstract class DrawingThreePointsAnnotationFactory extends DrawingAnnotationFactory
 {
  @Override
  public final ChartTool createTool(ChartTool chartTool)
  {
   MultiplePointsObjectDrawingTool multiplePointsObjectDrawingTool = new MultiplePointsObjectDrawingTool(getDescription(), getIcon(), getSelectedIcon(), new ObjectFactory(this));
   multiplePointsObjectDrawingTool.setNextTool(chartTool);
   return multiplePointsObjectDrawingTool;
  }
 }
}
