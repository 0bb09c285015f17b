package com.lanvofen.livecharts.chart.morpheus;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.AggregationInfo;
import com.lanvofen.jmaf.charts.ChartDataSourceProxy;
import com.lanvofen.jmaf.charts.ChartFooter;
import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.ChartSpaceListener;
import com.lanvofen.jmaf.charts.ChartViews;
import com.lanvofen.jmaf.charts.DataView;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MainObject;
import com.lanvofen.jmaf.charts.ProxiableChartDataSource;
import com.lanvofen.jmaf.charts.ProxyingChartDataSource;
import com.lanvofen.jmaf.charts.ProxyingChartDataSourceProxy;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.Selectable;
import com.lanvofen.jmaf.charts.TimeScaleControl;
import com.lanvofen.jmaf.charts.VerticalScaleControl;
import com.lanvofen.jmaf.charts.annotation.AnnotationFactoryRegistry;
import com.lanvofen.jmaf.charts.study.MultiLayerStudy;
import com.lanvofen.jmaf.charts.study.SingleLayerStudy;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyFactory;
import com.lanvofen.jmaf.charts.study.StudyStringParser;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.StringWithListener;
import com.lanvofen.livecharts.chart.ChartPropertiesDialog;
import com.lanvofen.livecharts.chart.LCChartPad;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutGlobalListener;
import com.lanvofen.livecharts.print.component.PrintableComponent;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Command;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.UltimateMouseListener;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import javax.swing.JMenuItem;

public class ChartPanel extends ChameleonPanel implements ExpressionShortcutGlobalListener, PrintableComponent, MouseWheelListener
{
	private static final Logger logger = Logger.getLogger(ChartPanel.class);

	private static LanguageManager languageManager = LanguageManager.getInstance();

	private int cursorTracking = 2;

	/**
	 * Holds one weight per pane index, so only pane indices 0 to 99 have a slot.
	 */
	private int[] groupWeights = new int[100];

	/**
	 * groups of layers
	 */
	private FastVector layerGroups = new FastVector();

	private List emptyScaleControls = new ArrayList();

	private TimeScaleControl timeScale;

	private ChartFooter chartFooter;

	/**
	 * aggregation/periodicity of chart (tick, intraday, daily, etc)
	 */
	private AggregationInfo aggregationInfo;

	private ChartSpace chartSpace;

	/**
	 * source of data for chart
	 */
	private Session session;

	private DataView dataView = new DataView(this);

	private boolean autoScale = true;

	private LayerObject chartFooterSource = null;

	private StringWithListener statusText = new StringWithListener("");

	private FastVector listeners = new FastVector();

	private List availableStudies = null;

	private List annotationList = null;

	private AnnotationFactoryRegistry annotationFactoryRegistry;

	private boolean ornamentsDisplayed;

	private boolean mouseInside = false;

	private List proxies = new ArrayList();

	public LCSessionProperties getCurrentView()
	{
		List studies = getStudies2(false);

		// With no studies, no view is produced and the caller receives null.
		if (studies == null || studies.size() == 0)
		{
			return(null);
		}

		LCSessionProperties props = new LCSessionProperties();

		int index = 0;

		Iterator studyIterator = studies.iterator();

		while (studyIterator.hasNext() == true)
		{
			Study study = (Study) studyIterator.next();
			ProxiableChartDataSource input = study.getInputProxy().getProxiable();

			if (input instanceof MainObject == false)
			{
				// Stores the input's position in this list. The restore reads it back as an index
				// into the studies it has already re-added.
				int studyIndex = studies.indexOf((Study) input);
				props.setInt("study-" + index + ".input", studyIndex);
			}

			String descr = CommonUtils.stringOrDefault((Object) study.describeWithPlots(), "");
			props.setProperty("study-" + index + ".descr", descr);

			String clrdescr = CommonUtils.stringOrDefault((Object) study.toFullString(), "");
			props.setProperty("study-" + index + ".clrdescr", clrdescr);

			boolean visible = study.isMultiLayerStudy() ?
					((MultiLayerStudy) study).isVisible() :
					((SingleLayerStudy) study).getLayer() != null;

			// Only hidden studies are written. On restore a missing key means visible.
			if (visible == false)
			{
				props.setBoolean("study-" + index + ".visible", visible);
			}

			index++;
		}

		props.setInt("count", index);

		return(props);
	}

	public final void restoreCurrentView(LCSessionProperties props)
	{
		// Every current study is removed before the saved ones are re-added, so the restore
		// replaces the view instead of merging with it.
		List studies = getStudies2(true);

		if (studies == null)
		{
			return;
		}

		for (int index = 0; index < studies.size(); index++)
		{
			Study study = (Study) studies.get(index);

			if (study.isMultiLayerStudy() == true)
			{
				MultiLayerStudy multiStudy = (MultiLayerStudy) study;

				removeStudy(multiStudy, true);
			}
			else
			{
				SingleLayerStudy singleStudy = (SingleLayerStudy) study;

				removeStudy(singleStudy, true);
			}
		}

		int count = props.getInt("count", 0);

		List addedStudies = new ArrayList();
		List removedStudies = new ArrayList();

		for (int index = 0; index < count; index++)
		{
			String descr;

			// The coloured description is preferred when colours are applied, falling back to the
			// plain one when it is empty.
			if (ChartViews.getInstance().isApplyWithColors())
			{
				descr = props.getProperty("study-" + index + ".clrdescr", null);
				if (CommonUtils.isEmpty((Object) descr) == true)
				{
					descr = props.getProperty("study-" + index + ".descr", null);
				}
			}
			else
			{
				descr = props.getProperty("study-" + index + ".descr", null);
			}

			if (CommonUtils.isEmpty((Object) descr) == false)
			{
				LayerObject input = chartFooterSource;

				//
				// find out if there is an input
				//

				if (props.containsKey("study-" + index + ".input") == true)
				{
					int inputIndex = props.getInt("study-" + index + ".input", -1);
					// An index that is negative, or that points past the studies added so far,
					// leaves the input on the chart footer source. A study can only take an input
					// that appears earlier in the saved list.
					if (inputIndex >= 0 && inputIndex < addedStudies.size())
					{
						Study inputStudy = (Study) addedStudies.get(inputIndex);

						// A multi-layer study cannot serve as an input, so the footer source stays
						// in use.
						if (inputStudy.isMultiLayerStudy() == false)
						{
							input = (SingleLayerStudy) inputStudy;
						}
					}
				}

				boolean visible = props.getBoolean("study-" + index + ".visible", true);

				//
				// factories of the studies available for the input
				//
				StudyFactory[] studyFactories = getStudyFactoriesForObject(input, false);

				String[] lines = CommonUtils.split(descr, "\n");

				// Only the first line of a multi-line description is parsed.
				if (lines.length > 1)
				{
					descr = lines[0];
				}

				StudyStringParser studyString = new StudyStringParser(descr);

				if (studyString.isValid() == false)
				{
					continue;
				}

				String studyName = studyString.parseStudyName();
				String studyArgs = studyString.parseStudyParameters();

				if (CommonUtils.isEmpty((Object) studyArgs) == true)
				{
					studyArgs = null;
				}

				// Every factory whose name matches, ignoring case, adds its own study.
				for (StudyFactory factory : studyFactories)
				{
					if (factory.getName().equalsIgnoreCase(studyName))
					{
						Study study = addStudyToObject(factory, studyArgs, input);

						if (study != null)
						{
							addedStudies.add(study);

							if (visible == false)
							{
								removedStudies.add(study);
							}
						}
					}
				}
			}
		}

		// Hidden studies are removed only after every study is added, so a later study can still
		// take one of them as its input.
		for (Object removedStudy : removedStudies)
		{
			Study study = (Study) removedStudy;

			if (study.isMultiLayerStudy() == true)
			{
				MultiLayerStudy multiStudy = (MultiLayerStudy) study;

				removeStudy(multiStudy, true);
			}
			else
			{
				SingleLayerStudy singleStudy = (SingleLayerStudy) study;

				removeStudy(singleStudy, true);
			}
		}
	}

	public final void refreshRawDataLayers()
	{
		// The layout is redone once, after all raw data layers are refreshed, not once per layer.
		Enumeration layerGroupEnum = chartSpace.getLayerGroups();

		while (layerGroupEnum.hasMoreElements() == true)
		{
			LayerGroup layerGroup = (LayerGroup) layerGroupEnum.nextElement();
			layerGroup.getNumLayers();

			//
			// go through collection of layers, then go thru layers' layer objects
			//

			for (int i = 0; i < layerGroup.getNumLayers(); i++)
			{
				Layer layer = layerGroup.getLayer(i);

				LayerObject[] layerObjects = layer.getAllLayerObjects();
				for (int j = 0; j < layerObjects.length; j++)
				{
					LayerObject layerObject = layerObjects[j];
					if (layerObject instanceof RawDataLayerObject)
					{
						refreshMetadataPlots(layerObject);
						continue;
					}
				}
			}
		}

		layoutPanes();
	}

	/**
	 * builds the context menu of the data view
	 */
	static LCPopupMenu createDataViewPopupMenu(ChartPanel panel)
	{
		final ChartPanel chartPanel = panel;
		LCPopupMenu menu = new LCPopupMenu();

		// The line mode and transparency are captured when the menu is built, and every command
		// acts relative to those captured values.
		final boolean lineMode = chartPanel.dataView.isLineMode();

		Command switchModeCommand = new Command()
		{
			public final void execute()
			{
				chartPanel.dataView.setLineMode(!lineMode);
				chartPanel.getChartSpace().refresh();
			}
		};

		menu.addItem(languageManager.getString(lineMode ? "comp.chart.dataview.switchtobox" :
				"comp.chart.dataview.switchtoline"), null, -1, switchModeCommand);
		menu.addSeparator();

		if (lineMode == false)
		{
			Command showTitlesCommand = new Command()
			{
				public final void execute()
				{
					chartPanel.dataView.setUseTitles(!chartPanel.dataView.isUseTitles());
				}
			};

			menu.addCheckBoxItem(languageManager.getString("comp.chart.dataview.showtitles"), null, -1,
					chartPanel.dataView.isUseTitles(), showTitlesCommand);
			menu.addSeparator();
		}

		final float transparency = chartPanel.dataView.getTransparency();
		// Transparency stays within 0.2 to 1.0 in steps of 0.1. For example, 0.25 goes down to
		// max(0.2, 0.15) = 0.2. Items at a bound are disabled, and their commands check the bound
		// again.
		final boolean canBeMoreTransparent = transparency > 0.2F;
		final boolean canBeMoreOpaque = transparency < 1.0F;

		Command moreTransparentCommand = new Command()
		{
			public final void execute()
			{
				if (canBeMoreTransparent == true)
				{
					chartPanel.dataView.setTransparency(Math.max(0.2F, transparency - 0.1F));
				}
			}
		};

		JMenuItem moreTransparentItem = menu.addItem(languageManager.getString("comp.chart.dataview.moretrans"),
				null, -1, moreTransparentCommand);
		moreTransparentItem.setEnabled(canBeMoreTransparent);

		Command moreOpaqueCommand = new Command()
		{
			public final void execute()
			{
				if (canBeMoreOpaque == true)
				{
					chartPanel.dataView.setTransparency(Math.min(1.0F, transparency + 0.1F));
				}
			}
		};

		JMenuItem moreOpaqueItem = menu.addItem(languageManager.getString("comp.chart.dataview.moreopaq"),
				null, -1, moreOpaqueCommand);
		moreOpaqueItem.setEnabled(canBeMoreOpaque);

		menu.addSeparator();

		Command hideCommand = new Command()
		{
			public final void execute()
			{
				chartPanel.setDataViewVisible(false);
			}
		};

		menu.addItem(languageManager.getString("comp.chart.dataview.hide"), null, -1, hideCommand);

		final LCChartPad pad = (LCChartPad) GuiUtil.getAncestorOfClass(chartPanel.getRealPanel(), LCChartPad.class, true);

		if (pad != null)
		{
			menu.addSeparator();
			menu.addPropertiesItem(pad, new Command()
			{
				public final void execute()
				{
					GridPanel.setInitialPage(ChartPropertiesDialog.class, "data");
					pad.openChartProperties();
				}
			});
		}

		return(menu);
	}

	public static LayerObject getSelection(ChartPanel panel)
	{
		return(panel.chartFooterSource);
	}

	/**
	 * The object argument is ignored. This always clears the selection and returns null.
	 */
	public static LayerObject clearSelection(ChartPanel panel, LayerObject object)
	{
		panel.chartFooterSource = null;
		return(null);
	}

	public static StringWithListener getStatusText(ChartPanel panel)
	{
		return(panel.statusText);
	}

	public class AnnotationInfo
	{
		private int paneIndex;

		private Object annotation;

		public AnnotationInfo(final ChartPanel chartPanel, final int paneIndex,
							  final Object annotation)
		{
			this.paneIndex = paneIndex;
			this.annotation = annotation;
		}

		public final int getPaneIndex()
		{
			return(paneIndex);
		}

		public final Object getAnnotation()
		{
			return(annotation);
		}

		AnnotationInfo()
		{
		}

		/**
		 *
		 * @param log record that is read when instrumentDescriptor is null
		 * @param instrumentDescriptor preferred source of the symbol
		 * @return the interval code, or an empty string for other sources
		 */
		public static String getIntervalCode(ActiveRecord log, ErgonomicName instrumentDescriptor)
		{
			String metadataRic = null;
			if (instrumentDescriptor != null)
			{
				metadataRic = instrumentDescriptor.getLongName().toUpperCase().trim();
			}
			else
			{
				// This field is used as read, without the upper-casing and trimming applied to the
				// descriptor's name.
				metadataRic = (String) log.readField(StandardActiveFields.ai);
			}

			int aiSource = log.readIntField(StandardActiveFields.ab);

			// only these sources carry interval codes
			if (aiSource != 11 &&
					aiSource != 14)
			{
				return("");
			}

			if (metadataRic.endsWith("D") == true || metadataRic.endsWith("W") == true ||
					metadataRic.endsWith("M") == true || metadataRic.endsWith("Y") == true)
			{
				int index = metadataRic.length() - 2;

				while (index >= 0 && Character.isDigit(metadataRic.charAt(index)) == true)
				{
					index--;
				}

				return(metadataRic.substring(index - 2, index + 1));
			}
			else
			{
				// no interval suffix: take the last three characters

				return(metadataRic.substring(metadataRic.length() - 3));
			}
		}
	}

	final class MyMouseListener extends UltimateMouseListener
	{
		private ChartPanel chartPanel;

		private boolean dragging = false;

		private int dragOffset;

		private int dividerIndex;

		private MyMouseListener()
		{
			chartPanel = ChartPanel.this;
		}

		@Override
		public final void mouseEntered(MouseEvent e)
		{
			chartPanel.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
		}

		@Override
		public final void mouseExited(MouseEvent e)
		{
			if (dragging == false)
			{
				chartPanel.setCursor(Cursor.getDefaultCursor());
			}
		}

		@Override
		public final void mousePressed(MouseEvent e)
		{
			if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0)
			{
				return;
			}

			int mouseY = e.getY();
			int numPanes = chartPanel.layerGroups.getCount();

			//
			// look for pane divider
			//

			for (int i = 0; i < numPanes - 1; i++)
			{
				LayerGroup pane = chartPanel.getLayerGroup(i);
				Rectangle paneBounds = pane.getBounds();

				if (mouseY < paneBounds.y + paneBounds.height + 5)
				{
					dividerIndex = i;
					dragOffset = mouseY - paneBounds.y - paneBounds.height;
					dragging = true;
					return;
				}
			}

			// Reaching here means the press was below every divider band.
			if (Debug.assertsEnabled == true)
			{
				Debug.assertTrue(false);
			}
		}

		@Override
		public final void mouseReleased(MouseEvent e)
		{
			if (dragging == true)
			{
				// The final position is applied before dragging ends, so the last movement is not
				// lost.
				handleDrag(e);
				dragging = false;
			}
		}

		@Override
		public final void mouseDragged(MouseEvent e)
		{
			if (dragging == true)
			{
				handleDrag(e);
			}
		}

		private void handleDrag(MouseEvent e)
		{
			int mouseY = e.getY();
			// Subtracting the grab offset keeps the divider under the same point of the cursor, so
			// it does not jump when the drag starts.
			int dragY = mouseY - dragOffset;

			LayerGroup paneAbove = chartPanel.getLayerGroup(dividerIndex);
			Rectangle paneAboveBounds = paneAbove.getBounds();

			LayerGroup paneBelow = chartPanel.getLayerGroup(dividerIndex + 1);
			Rectangle paneBelowBounds = paneBelow.getBounds();

			//
			// don't allow dragging too far up
			//

			if (dragY < paneAboveBounds.y + 1)
			{
				return;
			}

			//
			// don't allow dragging too far down
			//

			if (paneBelowBounds.y + paneBelowBounds.height - 1 < dragY + 5)
			{
				return;
			}

			// The combined height of both panes minus the divider band and one pixel of border on
			// each side. This is the space the drag splits between the two panes.
			int paneAndDividerHeight = paneBelowBounds.y + paneBelowBounds.height -
									   paneAboveBounds.y - 5 - 2;

			int paneAboveHeight = dragY - paneAboveBounds.y - 1;

			int weightSum =
					(chartPanel.groupWeights[dividerIndex] + chartPanel.groupWeights[dividerIndex + 1]);

			// Worked example: weights 30 and 70 (sum 100), pane above starting at y=0 and pane
			// below ending at 300 give a usable height of 293. Dragging to y=147 makes the pane
			// above 146 high, so its weight is 100*146/293 = 49 and the pane below gets 51.
			chartPanel.groupWeights[dividerIndex] = weightSum * paneAboveHeight / paneAndDividerHeight;
			// The second weight is taken by subtraction so the pair keeps its exact sum despite
			// integer division, which leaves every other pane's share unchanged.
			chartPanel.groupWeights[dividerIndex + 1] = weightSum - chartPanel.groupWeights[dividerIndex];

			chartPanel.layoutPanes();
			chartPanel.repaint2();
		}
	}

	final class MyChartSpaceListener extends ChartSpaceListener
	{
		private ChartPanel chartPanel;

		private MyChartSpaceListener()
		{
			chartPanel = ChartPanel.this;
		}

		@Override
		public final void refreshRequested()
		{
			chartPanel.refreshChart();
		}

		@Override
		public final void annotationsChanged()
		{
			int listenerCount = chartPanel.listeners.getCount();

			for (int i = 0; i < listenerCount; i++)
			{
				chartPanel.listeners.get(i);
			}
		}

		@Override
		public final void chartSpaceUpdated()
		{
			int listenerCount = chartPanel.listeners.getCount();

			for (int i = 0; i < listenerCount; i++)
			{
				ChartPanelListener listener =
						(ChartPanelListener) chartPanel.listeners.get(i);

				listener.chartSpaceUpdated();
			}
		}

		@Override
		public final void selectionChanged(Selectable oldObject, Selectable newObject)
		{
			int listenerCount = chartPanel.listeners.getCount();

			for (int i = 0; i < listenerCount; i++)
			{
				ChartPanelListener listener =
						(ChartPanelListener) chartPanel.listeners.get(i);

				listener.selectionChanged(oldObject, newObject, chartPanel);
			}
		}

		@Override
		public final boolean canDelete(Selectable layerObject)
		{
			if (layerObject instanceof LayerGroup)
			{
				LayerGroup group = (LayerGroup) layerObject;
				if (chartPanel.getPaneCount() == 1)
				{
				}
				else
				{
					if (ChartPanel.getSelection(chartPanel) == null ||
							ChartPanel.getSelection(chartPanel).getLayer().getLayerGroup() != group)
					{
						return(true);
					}
				}

				layerObject = chartPanel.chartSpace.findVerticalScale(layerObject);
			}

			if (layerObject instanceof VerticalScaleControl)
			{
				VerticalScaleControl vScale = (VerticalScaleControl) layerObject;
				Layer layer = vScale.getLayer();
				LayerGroup group = layer.getLayerGroup();

				// A scale alone in its pane stands for the whole pane. With several layers, only
				// that layer is removed.
				if (group.getNumLayers() == 1)
				{
					if (chartPanel.getPaneCount() == 1)
					{
					}
					else
					{
						if (ChartPanel.getSelection(chartPanel) == null ||
								ChartPanel.getSelection(chartPanel).getLayer().getLayerGroup() != group)
						{
							return(true);
						}
					}

					LayerObject layerObject2 = chartPanel.chartSpace.findLayerObject(layerObject);
					if (layerObject2 != null && layerObject2 != ChartPanel.getSelection(chartPanel))
					{
						return(true);
					}
				}
				else
				{
					if (ChartPanel.getSelection(chartPanel) == null ||
							ChartPanel.getSelection(chartPanel).getLayer() != layer)
					{
						return(true);
					}

					LayerObject layerObject2 = chartPanel.chartSpace.findLayerObject(layerObject);
					if (layerObject2 != null && layerObject2 != ChartPanel.getSelection(chartPanel))
					{
						return(true);
					}
				}
			}
			else
			{
				LayerObject layerObject2 = chartPanel.chartSpace.findLayerObject(layerObject);

				if (layerObject2 != null && layerObject2 != ChartPanel.getSelection(chartPanel))
				{
					return(true);
				}
			}

			return(false);
		}

		@Override
		public final void delete(Selectable layerObject)
		{
			// The selection is cleared first, so nothing stays selected while objects are being
			// removed.
			chartPanel.chartSpace.selectObject(null);

			if (layerObject instanceof LayerGroup)
			{
				LayerGroup group = (LayerGroup) layerObject;
				if (chartPanel.getPaneCount() == 1)
				{
				}
				else
				{
					if (ChartPanel.getSelection(chartPanel) == null ||
							ChartPanel.getSelection(chartPanel).getLayer().getLayerGroup() != group)
					{
						chartPanel.removeLayerGroup(group);
						chartPanel.chartSpace.selectObject(null);
						return;
					}
				}

				layerObject = chartPanel.chartSpace.findVerticalScale(layerObject);
			}

			if (layerObject instanceof VerticalScaleControl)
			{
				VerticalScaleControl vScale = (VerticalScaleControl) layerObject;
				Layer layer = vScale.getLayer();
				LayerGroup group = layer.getLayerGroup();

				if (group.getNumLayers() == 1)
				{
					if (chartPanel.getPaneCount() == 1)
					{
					}
					else
					{
						if (ChartPanel.getSelection(chartPanel) == null ||
								ChartPanel.getSelection(chartPanel).getLayer().getLayerGroup() != group)
						{
							chartPanel.removeLayerGroup(group);
							chartPanel.chartSpace.selectObject(null);
							return;
						}
					}

					LayerObject layerObject2 = chartPanel.chartSpace.findLayerObject(layerObject);
					if (layerObject2 != null && layerObject2 != ChartPanel.getSelection(chartPanel))
					{
						chartPanel.removeLayerObject(layerObject2, true);
					}

					chartPanel.chartSpace.selectObject(null);
					return;
				}
				else
				{
					if (ChartPanel.getSelection(chartPanel) == null ||
							ChartPanel.getSelection(chartPanel).getLayer() != layer)
					{
						chartPanel.removeVerticalScaleLayer(vScale);
						chartPanel.chartSpace.selectObject(null);
						return;
					}

					LayerObject layerObject2 = chartPanel.chartSpace.findLayerObject(layerObject);
					if (layerObject2 != null && layerObject2 != ChartPanel.getSelection(chartPanel))
					{
						chartPanel.removeLayerObject(layerObject2, true);
					}

					chartPanel.chartSpace.selectObject(null);
					return;
				}
			}

			LayerObject layerObject2 = chartPanel.chartSpace.findLayerObject(layerObject);

			if (layerObject2 != null && layerObject2 != ChartPanel.getSelection(chartPanel))
			{
				chartPanel.removeLayerObject(layerObject2, true);
			}

			chartPanel.chartSpace.selectObject(null);
			return;
		}

		@Override
		public final void mainObjectChanged(MainObject newMainObject)
		{
			// Proxies are collected first and moved afterwards, because moving them inside the
			// first loop would change the proxying lists being iterated.
			List proxyingProxies = new ArrayList();

			//
			// find all proxying proxies and switch them from their old proxy to the new main object's proxy
			//

			if (newMainObject instanceof ProxiableChartDataSource == false)
			{
				return;
			}

			ChartDataSourceProxy newProxyProxy = newMainObject.getProxy();

			Iterator proxyIterator = chartPanel.proxies.iterator();
			while (proxyIterator.hasNext() == true)
			{
				ChartDataSourceProxy dataSourceProxy = (ChartDataSourceProxy) proxyIterator.next();
				List<ProxyingChartDataSource> proxying = dataSourceProxy.getProxyingList();

				for (ProxyingChartDataSource proxyingDataSource : proxying)
				{
					if (proxyingDataSource instanceof ProxyingChartDataSourceProxy == true)
					{
						ProxyingChartDataSourceProxy proxyingProxy =
								(ProxyingChartDataSourceProxy) proxyingDataSource;

						proxyingProxies.add(proxyingProxy);
					}
				}
			}

			proxyIterator = proxyingProxies.iterator();
			while (proxyIterator.hasNext() == true)
			{
				ProxyingChartDataSourceProxy proxyingProxy = (ProxyingChartDataSourceProxy)
						proxyIterator.next();
				ChartDataSourceProxy proxiedProxy = proxyingProxy.getInputProxy();

				// remove it from original

				proxiedProxy.removeProxying(proxyingProxy);

				// put in the new

				newProxyProxy.addProxying(proxyingProxy);

				proxyingProxy.setDataSource(newProxyProxy);

				if (proxiedProxy.isBeingProxied() == false)
				{
					if (proxiedProxy.isProxiableReady() == false)
					{
						chartPanel.disposeProxy(proxiedProxy);
					}
				}
			}
		}
	}

	final class MyEnterExitMouseListener extends MouseAdapter
	{
		private ChartPanel chartPanel;

		private MyEnterExitMouseListener()
		{
			chartPanel = ChartPanel.this;
		}

		@Override
		public final void mouseEntered(MouseEvent e)
		{
			// The mouseInside flag makes tracking switch on only at the first entry and off only
			// at a real exit.
			if (chartPanel.mouseInside == false)
			{
				chartPanel.chartSpace.setCursorTracking(chartPanel.cursorTracking);
			}

			chartPanel.mouseInside = true;
		}

		@Override
		public final void mouseExited(MouseEvent e)
		{
			// The event may come from a child component, so its bounds turn the point into panel
			// coordinates. Only an exit on or beyond the panel edge counts as leaving, so moving
			// between children keeps cursor tracking on.
			int x = e.getComponent().getBounds().x + e.getX();
			int y = e.getComponent().getBounds().y + e.getY();

			if (x <= 0 || x >= chartPanel.getSize().width ||
					y <= 0 || y >= chartPanel.getSize().height)
			{
				if (chartPanel.mouseInside == true)
				{
					chartPanel.chartSpace.setCursorTracking(0);
				}

				chartPanel.mouseInside = false;
			}
		}
	}

	final class SymbolAndAggregation
	{
		private String symbol;

		private Aggregation aggregation;

		private int intradayAggregation;

		public SymbolAndAggregation(String symbol, Aggregation aggregation, int intradayAggregation)
		{
			this.symbol = symbol;
			this.aggregation = aggregation;
			this.intradayAggregation = intradayAggregation;

			// The count is forced to 1 for non-intraday aggregations and for counts of zero or
			// less, so, for example, daily with 5 equals daily with 1.
			if (this.aggregation != Aggregation.intraday)
			{
				this.intradayAggregation = 1;
			}

			if (this.intradayAggregation <= 0)
			{
				this.intradayAggregation = 1;
			}
		}

		@Override
		public final int hashCode()
		{
			int code = 0;

			if (aggregation == Aggregation.tick)
			{
				code = 1;
			}

			else if (aggregation == Aggregation.intraday)
			{
				code = 2;
			}

			else if (aggregation == Aggregation.daily)
			{
				code = 3;
			}

			else if (aggregation == Aggregation.weekly)
			{
				code = 4;
			}

			else if (aggregation == Aggregation.monthly)
			{
				code = 5;
			}

			// The hash uses only the fields compared in equals(), which keeps the two consistent.
			// An aggregation outside the listed ones adds 0. Both methods need a non-null symbol.
			return(symbol.hashCode() + code * 10000 + intradayAggregation);
		}

		@Override
		public final boolean equals(Object object)
		{
			if (object instanceof SymbolAndAggregation == true)
			{
				SymbolAndAggregation symbolAndAggregation = (SymbolAndAggregation) object;

				if (symbol.equals(symbolAndAggregation.getSymbol()) == true &&
						aggregation == symbolAndAggregation.getAggregation() &&
						intradayAggregation == symbolAndAggregation.getIntradayAggregation())
				{
					return(true);
				}
				else
				{
					return(false);
				}
			}
			else
			{
				return(false);
			}
		}

		public final String getSymbol()
		{
			return(symbol);
		}

		public final Aggregation getAggregation()
		{
			return(aggregation);
		}

		public final int getIntradayAggregation()
		{
			return(intradayAggregation);
		}
	}
}
