/*
 * Builds a Swing editor panel for the properties a CommonStudy reports, keeping one editor per
 * property name in componentsByName. The constructor creates every editor through createEditor and
 * then lays them out, either from the study's layout description or as one row per property.
 * readEditorValue maps each editor back to a value, and validateInput, applyChanges and
 * getProperties all read through it, while setProperties pushes parsed values into the editors.
 * The type checks in createEditor, readEditorValue and setProperties run in the same order, so
 * each cast matches the component built for that property.
 */
package com.lanvofen.livecharts.chart;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.CommonStudyPropertyInfo;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCDoubleTextField;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.common.LCTextArea;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.common.LineStrokeDef;
import com.lanvofen.livecharts.common.LineStrokeDefPanel;
import com.lanvofen.livecharts.common.SymbolChooser;
import com.lanvofen.util.Pair;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

public final class CommonStudyPropertyPanel extends ChartObjectPropertiesPanel
{
	private CommonStudy study;
	/**
	 * Editors keyed by property name; a property whose type has no editor maps to null, and a
	 * repeated name keeps only the last editor built.
	 */
	private Map componentsByName = new HashMap();

	public CommonStudyPropertyPanel(CommonStudy study)
	{
		this.study = study;
		CommonStudyPropertyInfo[] pInfos = this.study.getPropertyInfos();
		int count = pInfos.length;

		CommonStudyPropertyInfo cspi;
		for (int i = 0; i < count; ++i) {
			cspi = pInfos[i];
			// All editors exist before any layout runs, so a layout line can refer to any property
			// by name whatever the property order.
			this.componentsByName.put(cspi.getName(), this.createEditor(cspi));
		}

		this.createPanel("main", 0, 0, 1, 1);
		int row = 0;
		String[] layoutLines;
		// A layout description takes precedence: each of its lines becomes one flow row, and the
		// return below skips the per-property default layout.
		if ((layoutLines = study.getPropertyInfoLayoutDesc()) != null) {
			int lineCount = layoutLines.length;

			for (int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
				String line = layoutLines[lineIndex];
				// Brackets come back as tokens so the loop can tell a reference from literal text.
				// For example "Period [n.len] [c.len]" yields "Period ", "[", "n.len", "]", " ",
				// "[", "c.len", "]", which gives a label "Period ", the description of len with a
				// colon, a label holding the space, and the len editor.
				StringTokenizer tok = new StringTokenizer(line, "[]", true);
				// true while the previous token was an opening bracket
				boolean scrolled = false;
				Collection comps = new LinkedList();

				while (tok.hasMoreTokens()) {
					String token = tok.nextToken();
					if (scrolled) {
						// Inside brackets, n. adds the property description as a label, c. adds
						// that property's editor and k. adds a localized string looked up by key;
						// any other bracketed text is dropped.
						if (token.startsWith("n.")) {
							cspi = study.getPropertyInfo(token.substring(2));
							comps.add(new LCLabel(cspi.getDesc() + ":"));
						} else if (token.startsWith("c.")) {
							Component comp;
							// A text area is wrapped in a scroll pane before it is placed; a name
							// with no editor gives null, which fails the instanceof test and is
							// then skipped.
							if ((comp = (Component)this.componentsByName.get(token.substring(2))) instanceof JTextArea) {
								comp = new LCScrollPane(comp);
							}

							if (comp != null) {
								comps.add(comp);
							}
						} else if (token.startsWith("k.")) {
							comps.add(new LCLabel(UiStrings.getString(token.substring(2)) + ":"));
						}
					} else if (!"[".equals(token) && !"]".equals(token)) {
						comps.add(new LCLabel(token));
					}

					scrolled = "[".equals(token);
				}

				this.addFlowRow("main", (Component[])comps.toArray(new Component[comps.size()]), 0, row, 1, 1, 0, true);
				++row;
			}

			return;
		}

		// Default layout: one row per property in the study's order; a property with no editor
		// gets no row, and the row counter advances only for placed editors.
		pInfos = study.getPropertyInfos();
		count = pInfos.length;

		for (int i = 0; i < count; ++i) {
			cspi = pInfos[i];
			Component comp;
			if ((comp = (Component)this.componentsByName.get(cspi.getName())) != null) {
				// Check boxes and radio buttons carry their own text, so they are placed without
				// the separate description label.
				this.addFlowRow("main", !(comp instanceof JCheckBox) && !(comp instanceof JRadioButton) ? new Component[]{new LCLabel(cspi.getDesc() + ":"), comp} : new Component[]{comp}, 0, row, 1, 1, 0, true);
				++row;
			}
		}
	}

	/**
	 * Chooses an editor by the property's declared class and fills it from the study's current
	 * value. Custom values are checked first, so such a property gets a combo box whatever its
	 * class; a class matching none of the branches returns null, and the property gets no editor.
	 */
	private Component createEditor(CommonStudyPropertyInfo cspi)
	{
		LCSpinner defaultSpinner1;
		Pair[] defaultSpinner;
		if ((defaultSpinner = cspi.getCustomValues()) != null) {
			LCComboBox defaultVal = new LCComboBox(defaultSpinner);
			Object value1 = this.study.getPropertyValue(cspi.getName());
			Pair p;
			Pair[] propName = defaultSpinner;
			int i = defaultSpinner.length;

			// There is no break: if several pairs share the current value, the last one stays
			// selected; with no match the combo keeps its initial selection.
			for (int i1 = 0; i1 < i; ++i1) {
				p = propName[i1];
				if (p.getA().equals(value1)) {
					defaultVal.setSelectedItem(p);
				}
			}

			return defaultVal;
		} else if (Color.class.isAssignableFrom(cspi.getClazz())) {
			ColorPicker colorPicker = new ColorPicker(this.study.getColorProperty(cspi.getName(), Color.black));
			return colorPicker;
		} else if (Integer.class.isAssignableFrom(cspi.getClazz())) {
			// An unset integer falls back to 1, and the range bounds are cast to int, so a
			// fractional bound is truncated, e.g. 2.9 becomes 2.
			int intValue = this.study.getIntProperty(cspi.getName(), 1);
			defaultSpinner1 = new LCSpinner(new SpinnerNumberModel(intValue, (int) cspi.getRangeFrom(), (int) cspi.getRangeTo(), 1));
			return defaultSpinner1;
		} else if (Double.class.isAssignableFrom(cspi.getClazz())) {
			// The fallback is the info's default value, which must be a Double here for the cast
			// to succeed.
			double doubleValue = this.study.getDoubleProperty(cspi.getName(), ((Double) cspi.getDefaultValue()).doubleValue());
			LCDoubleTextField doubleField = new LCDoubleTextField(doubleValue, cspi.getRangeFrom(), cspi.getRangeTo());
			return doubleField;
		} else if (String.class.isAssignableFrom(cspi.getClazz())) {
			String stringValue = this.study.getStringProperty(cspi.getName());
			LCTextField textField = new LCTextField(CommonUtils.stringOrDefault((Object) stringValue, ""), 10);
			return textField;
		} else {
			LCTextArea textArea;
			// Multi-line text is shown in an 11 point monospaced font with line wrap off and
			// 4-column tabs.
			if (StringBuffer.class.isAssignableFrom(cspi.getClazz())) {
				StringBuffer buffer = this.study.getStringBufferProperty(cspi.getName());
				(textArea = new LCTextArea(CommonUtils.stringOrDefault((Object) buffer.toString(), ""), 10, 50)).setFont(new Font("monospaced", Font.PLAIN, 11));
				textArea.setLineWrap(false);
				textArea.setTabSize(4);
				return textArea;
			} else if (Boolean.class.isAssignableFrom(cspi.getClazz())) {
				LCCheckBox checkBox = new LCCheckBox(cspi.getDesc(), this.study.getBooleanProperty(cspi.getName(), false));
				return checkBox;
			} else {
				TimeSeriesField[] inputFields;
				if (TimeSeriesField.class.isAssignableFrom(cspi.getClazz())) {
					inputFields = this.study.getInputFields();
					// Offers the study's input fields as processed by StandardFields, or an empty
					// list when the study reports none; up to 20 entries show without scrolling.
					LCComboBox fieldBox = new LCComboBox(inputFields != null ? StandardFields.getInputFields(inputFields) : new TimeSeriesField[0]);
					fieldBox.setSelectedItem(this.study.getFieldProperty(cspi.getName(), StandardFields.defaultValue));
					fieldBox.setMaximumRowCount(20);
					return fieldBox;
				} else if (CommonStudyPlotType.class.isAssignableFrom(cspi.getClazz())) {
					CommonStudyPlotType[] plotTypes = CommonStudyPlotType.values();
					LCComboBox plotTypeBox = new LCComboBox(plotTypes);
					CommonStudyPlotType val = this.study.getPlotTypeProperty(cspi.getName(), CommonStudyPlotType.line);
					plotTypeBox.setSelectedItem(val);
					return plotTypeBox;
				} else if (LineStrokeDef.class.isAssignableFrom(cspi.getClazz())) {
					LineStrokeDef strokeDef = this.study.getLineStrokeProperty(cspi.getName(), LineStrokeDef.THIN);
					LineStrokeDefPanel strokeEdit = new LineStrokeDefPanel(strokeDef);
					return strokeEdit;
				} else if (RawSymbolName.class.isAssignableFrom(cspi.getClazz())) {
					RawSymbolName defaultVal1 = this.study.getSymbolProperty(cspi.getName(), (RawSymbolName) null);
					// The chooser's selection callback is empty; the value is read later from the
					// panel that createChooserPanel returns.
					SymbolChooser chooser = new SymbolChooser() {
						@Override
						public final void symbolSelected(String symbol, boolean confirm) {
						}
					};
					chooser.getSymbolDropDown().setSymbolText(defaultVal1 != null ? defaultVal1.toString() : "");
					return chooser.createChooserPanel(false);
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Reads the current editor value for one property, walking the same type checks in the same
	 * order as createEditor. Returns null when the property has no editor or its type matches no
	 * branch.
	 */
	private Object readEditorValue(CommonStudyPropertyInfo cspi)
	{
		Component comp;
		Object value = null;
		if ((comp = (Component)this.componentsByName.get(cspi.getName())) != null) {
			if (cspi.getCustomValues() != null) {
				LCComboBox colorPicker = (LCComboBox)comp;
				// The combo holds the pairs from getCustomValues, and the value returned is the
				// pair's A element, not the text shown.
				CommonStudyPropertyInfo.ValueDescPair vdp = (CommonStudyPropertyInfo.ValueDescPair)colorPicker.getSelectedItem();
				value = vdp.getA();
			} else if (Color.class.isAssignableFrom(cspi.getClazz())) {
				ColorPicker picker = (ColorPicker)comp;
				value = picker.getColor();
			} else if (Integer.class.isAssignableFrom(cspi.getClazz())) {
				LCSpinner spinner = (LCSpinner)comp;
				value = spinner.getValue();
			} else if (Double.class.isAssignableFrom(cspi.getClazz())) {
				LCDoubleTextField doubleField = (LCDoubleTextField)comp;
				value = doubleField.getValue();
			} else if (String.class.isAssignableFrom(cspi.getClazz())) {
				LCTextField textField = (LCTextField)comp;
				value = textField.getText();
			} else if (StringBuffer.class.isAssignableFrom(cspi.getClazz())) {
				LCTextArea textArea = (LCTextArea)comp;
				value = new StringBuffer(textArea.getText());
			} else if (Boolean.class.isAssignableFrom(cspi.getClazz())) {
				LCCheckBox checkBox = (LCCheckBox)comp;
				value = Boolean.valueOf(checkBox.isSelected());
			} else if (TimeSeriesField.class.isAssignableFrom(cspi.getClazz())) {
				LCComboBox fieldBox = (LCComboBox)comp;
				value = fieldBox.getSelectedItem();
			} else if (CommonStudyPlotType.class.isAssignableFrom(cspi.getClazz())) {
				LCComboBox plotTypeBox = (LCComboBox)comp;
				value = plotTypeBox.getSelectedItem();
			} else if (LineStrokeDef.class.isAssignableFrom(cspi.getClazz())) {
				LineStrokeDefPanel strokePanel = (LineStrokeDefPanel)comp;
				value = strokePanel.getStrokeDef();
			} else if (RawSymbolName.class.isAssignableFrom(cspi.getClazz())) {
				SymbolChooser.ChooserWithButtonsPanel chooserPanel = (SymbolChooser.ChooserWithButtonsPanel)comp;
				String symbolString = chooserPanel.getSymbol();
				RawSymbolName symbol = new RawSymbolName(symbolString);
				value = symbol;
			}
		}

		return value;
	}

	/**
	 * Checks editor values in property order and reports only the first failure, together with
	 * that property's editor; returns null when all pass. Properties with no editor, a null value
	 * or no validator are skipped.
	 */
	@Override
	public final InvalideInputDetails validateInput()
	{
		CommonStudyPropertyInfo[] pInfos = this.study.getPropertyInfos();
		int count = pInfos.length;

		for (int i = 0; i < count; ++i) {
			CommonStudyPropertyInfo pi = pInfos[i];
			Object valu;
			if ((valu = this.readEditorValue(pi)) != null
					&& pi.validator != null && !pi.validator.validate(valu)) {
				return new InvalideInputDetails(UiStrings.getString("comp.chart.pd.invstdinval"), (Component) this.componentsByName.get(pi.getName()));
			}
		}

		return null;
	}

	/**
	 * Writes every non-null editor value back to the study, unchanged ones included, and
	 * recalculates the study at most once, only when some value differed.
	 */
	public final void applyChanges()
	{
		boolean changed = false;
		CommonStudyPropertyInfo[] pInfos = this.study.getPropertyInfos();
		int count = pInfos.length;

		for (int i = 0; i < count; ++i) {
			CommonStudyPropertyInfo pi;
			String key = (pi = pInfos[i]).getName();
			Object value;
			if ((value = this.readEditorValue(pi)) != null) {
				Object oldVal = this.study.getPropertyValue(key);
				// StringBuffer does not override equals, so both sides are compared as strings:
				// two buffers that both hold "a" count as unchanged.
				if (oldVal instanceof StringBuffer) {
					oldVal = oldVal.toString();
				}

				Object newVal = value;
				if (newVal instanceof StringBuffer) {
					newVal = newVal.toString();
				}

				// A null old value always counts as a change.
				if (oldVal == null || newVal == null || !newVal.equals(oldVal)) {
					changed = true;
				}

				this.study.setPropertyValue(key, value);
			}
		}

		if (changed) {
			this.study.recalculate();
		}

	}

	/**
	 * Serializes the values now in the editors, not the ones stored in the study, and leaves out
	 * time series fields.
	 */
	@Override
	public final String getProperties()
	{
		Map props = new HashMap();
		CommonStudyPropertyInfo[] pInfos = this.study.getPropertyInfos();
		int count = pInfos.length;

		for (int i = 0; i < count; ++i) {
			CommonStudyPropertyInfo pi = pInfos[i];
			Object value = this.readEditorValue(pi);
			if (value != null && !(value instanceof TimeSeriesField)) {
				props.put(pi.getName(), value);
			}
		}

		String ps = this.study.serialize(props, false);
		String[] pts;
		// Only the first line of the serialized text is returned; if splitting yields nothing, the
		// whole string is returned.
		return (pts = CommonUtils.split(ps, "\n")).length > 0 ? pts[0] : ps;
	}

	/**
	 * Loads a property string into the editors without touching the study. The parsed map is keyed
	 * by property info, and entries with a null value or with no editor are ignored.
	 */
	@Override
	public final void setProperties(String props)
	{
		Map pis = this.study.parseProperties(props, true);
		Iterator it = pis.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry componentToUse = (Map.Entry) it.next();
			CommonStudyPropertyInfo cspi = (CommonStudyPropertyInfo) componentToUse.getKey();
			Object value = componentToUse.getValue();
			Component comp;
			if ((comp = (Component) this.componentsByName.get(cspi.getName())) != null && value != null) {
				Pair[] cvs;
				// Type dispatch follows createEditor. A custom value may arrive as a ready pair or
				// as a raw value matched against each pair's A element, where the first match
				// wins. Color, boolean and stroke values of the wrong runtime type leave the
				// editor unchanged, and double, string and symbol values are set through their
				// text form.
				if ((cvs = cspi.getCustomValues()) != null) {
					if (value instanceof Pair) {
						((LCComboBox) comp).setSelectedItem(value);
					} else {
						Pair[] pair = cvs;
						int count = cvs.length;

						for (int i = 0; i < count; ++i) {
							Pair co;
							if ((co = pair[i]).getA().equals(value)) {
								((LCComboBox) comp).setSelectedItem(co);
								break;
							}
						}
					}
				} else if (Color.class.isAssignableFrom(cspi.getClazz()) && value instanceof Color) {
					((ColorPicker) comp).setColor((Color) value);
				} else if (Integer.class.isAssignableFrom(cspi.getClazz())) {
					((LCSpinner) comp).setValue(value);
				} else if (Double.class.isAssignableFrom(cspi.getClazz())) {
					((LCDoubleTextField) comp).setText(value.toString());
				} else if (String.class.isAssignableFrom(cspi.getClazz())) {
					((LCTextField) comp).setText(value.toString());
				} else if (StringBuffer.class.isAssignableFrom(cspi.getClazz())) {
					((LCTextArea) comp).setText(value.toString());
				} else if (Boolean.class.isAssignableFrom(cspi.getClazz()) && value instanceof Boolean) {
					((LCCheckBox) comp).setSelected(((Boolean) value).booleanValue());
				} else if (TimeSeriesField.class.isAssignableFrom(cspi.getClazz())) {
					((LCComboBox) comp).setSelectedItem(value);
				} else if (CommonStudyPlotType.class.isAssignableFrom(cspi.getClazz())) {
					((LCComboBox) comp).setSelectedItem(value);
				} else if (LineStrokeDef.class.isAssignableFrom(cspi.getClazz()) && value instanceof LineStrokeDef) {
					((LineStrokeDefPanel) comp).setLineStrokeDef((LineStrokeDef) value);
				} else if (RawSymbolName.class.isAssignableFrom(cspi.getClazz())) {
					((SymbolChooser.ChooserWithButtonsPanel) comp).getSymbolChooser().getEditorField().setText(value.toString());
				}
			}
		}

	}
}
