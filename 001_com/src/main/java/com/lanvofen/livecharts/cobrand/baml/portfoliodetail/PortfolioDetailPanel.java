/*
 * Content panel of the pad: a template panel whose viewer is a BamlTemplateViewerPane, with the
 * pad supplying extra CSS. It builds the right-click menu from the pad's account actions, a views
 * submenu that mirrors the combo box, the print, defaults and display-properties entries, and in
 * debug mode source tools. applyProperties copies the background and font from the pad's shared
 * properties and restyles the page.
 */
package com.lanvofen.livecharts.cobrand.baml.portfoliodetail;

import com.lanvofen.livecharts.cobrand.baml.applets.BamlPadUtils;
import com.lanvofen.livecharts.cobrand.baml.template.BamlTemplateViewerPane;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.InnerMenu;
import com.lanvofen.livecharts.template.TemplatePanel;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.util.Command;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

public final class PortfolioDetailPanel
extends TemplatePanel {
	PortfolioDetailPad pad;

	public PortfolioDetailPanel(PortfolioDetailPad pad) {
	      this.pad = pad;
	      // viewerPane must already have been set by createViewerPane when this runs.
	      this.viewerPane.setAdditionalCssProvider(pad);
	      this.viewerPane.setSelectCopyEnabled(true);
	   }

	   @Override
	   protected final void createViewerPane() {
	      // This must keep creating a BamlTemplateViewerPane, because getBamlTemplateViewerPane
	      // casts to that type.
	      this.viewerPane = new BamlTemplateViewerPane();
	   }

	   public final BamlTemplateViewerPane getBamlTemplateViewerPane() {
	      return (BamlTemplateViewerPane)this.viewerPane;
	   }

	   @Override
	   protected final JPopupMenu createPopupMenu() {
	      LCPopupMenu menu = new LCPopupMenu();
	      if(PortfolioDetailPad.actionInfos != null) {
	         BamlPadUtils.addAccountMenuItems(menu, this.pad.getAccountItem(), PortfolioDetailPad.actionInfos);
	      }

	      PortfolioDetailPad.ViewItem[] items;
	      if((items = this.pad.getViewItems()) != null) {
	         InnerMenu viewsMenu;
	         (viewsMenu = menu.addSubmenu("views", languageManager.getCommonString("views"), (Icon)null)).setFixItemsAtTime(5);
	         final PortfolioDetailPad.ViewItem selectedItem = this.pad.getSelectedViewItem();
	         PortfolioDetailPad.ViewItem[] viewItems;
	         int count = (viewItems = items).length;
	         for(int index = 0; index < count; ++index) {
	            final PortfolioDetailPad.ViewItem item = viewItems[index];
	            // Only the item identical to the pad's selection is checked. Choosing an item sets
	            // it in the pad's combo box, whose listener loads that template.
	            menu.addSubmenuCheckboxItem("views", item.toString(), (Icon)null, -1, item == selectedItem, new Command() {
	               public final void execute() {
	                  PortfolioDetailPanel self = PortfolioDetailPanel.this;
	                  self.pad.setSelectedViewItem(item);
	               }
	            });
	         }

	         menu.addSeparator();
	      }

	      menu.addPrintMenu(this.pad);
	      menu.addDefaultsMenu(this.pad);
	      menu.addSeparator();
	      menu.addDisplayPropsMenu(this.pad);
	      // Source viewing and opening in a browser are offered only in debug mode.
	      if(LCUtil.isDebugMode()) {
	         menu.addSeparator();
	         menu.addMenuItem("View Source", (Icon)null, -1, new Command() {
	            public final void execute() {
	               PortfolioDetailPanel.this.viewerPane.viewSource();
	            }
	         });
	         menu.addMenuItem("View Adjusted Source", (Icon)null, -1, new Command() {
	            public final void execute() {
	               PortfolioDetailPanel.this.viewerPane.viewRenderedSource();
	            }
	         });
	         menu.addMenuItem("Open In Browser", (Icon)null, -1, new Command() {
	            public final void execute() {
	               PortfolioDetailPanel.this.viewerPane.openInBrowser();
	            }
	         });
	      }

	      return menu;
	   }

	   public final void applyProperties() {
	      PortfolioDetailProperties properties;
	      // Does nothing when the pad has no properties object. refreshPageStyle follows the font
	      // and background so the page is rendered again with them.
	      if((properties = this.pad.getPortfolioDetailProperties()) != null) {
	         this.setBackground(properties.pageBackground);
	         this.viewerPane.setBackground(properties.pageBackground);
	         this.setFont(properties.pageFont);
	         this.viewerPane.setFont(properties.pageFont);
	         this.viewerPane.refreshPageStyle();
	      }

	   }
}
