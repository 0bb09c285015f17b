/*
 * Builds the right-click popup menu for a selected chart object. The menu holds at most one item,
 * an object-properties entry, and only when a PropertyEditorCollection can be found for the
 * selection; otherwise the menu is empty. When chosen, the item opens a properties group dialog
 * for the chart space if the collection's editor is a ChartObjectPropertiesPanel.
 */
package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.Selectable;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.property.PropertyEditorCollection;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesGroupDialog;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.util.Command;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Component;
import java.awt.Point;

//---------------------------------------------------------------------------
/**
 * Create relevant context menu under the mouse focus
 */
public class ContextMenuCreator {
//---------------------------------------------------------------------------
    LanguageManager languageManager = LanguageManager.getInstance();

//---------------------------------------------------------------------------
    /**
     * Standard public constructor
     */
    public ContextMenuCreator(Component c) {

    }

//---------------------------------------------------------------------------
    public LCPopupMenu createContextMenu(final Selectable s, final ChartSpace space, Point p) {
        LCPopupMenu menu = new LCPopupMenu();

        // A null selection yields an empty menu rather than null.
        if(s == null) {
            return menu;    // Don't create a menu
        }

        VisualObject visualObject = (s instanceof VisualObject ? (VisualObject)s : null);
        // For a visual object the owning layer object is used; otherwise the space's currently
        // selected layer object is used, so space must not be null in that case.
        LayerObject layerObject = (visualObject != null ? visualObject.getOwner() : space.getSelectedLayerObject());
        // The layer object wins, and the selection itself is the fallback. Example: a selectable
        // that is a PropertyEditorCollection but not a VisualObject, with no selected layer
        // object, is used directly.
        final PropertyEditorCollection editorCollection =
                (layerObject instanceof PropertyEditorCollection ? (PropertyEditorCollection)layerObject :
                        (s instanceof PropertyEditorCollection ? (PropertyEditorCollection)s : null));
        
        Command c = new Command() {
            public final void execute() {
                if(editorCollection == null) {
                    return;
                }

                // The editor is looked up when the item is chosen, not when the menu is built; any
                // other editor type makes the command do nothing.
                PropertyEditor editor = editorCollection.getPropertyEditor();
                if(editor == null) {
                    return;
                }

                if(editor instanceof ChartObjectPropertiesPanel) {
                    (new ChartObjectPropertiesGroupDialog(space)).showDialog();
                }

            }
        };

        if(editorCollection != null) {
            menu.addMenuItem(languageManager.getText("comp.chart.objprops"), null, -1, c);
        }

        return menu;
    }

//---------------------------------------------------------------------------
}

//---------------------------------------------------------------------------
// End of File
