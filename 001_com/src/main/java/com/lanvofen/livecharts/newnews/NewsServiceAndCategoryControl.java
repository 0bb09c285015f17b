/*
 * Pairs a news-service combo box with a category tree text field and keeps the field's tree model
 * matched to the chosen service. The combo holds an "all services" label followed by the known
 * services. Each selection change reloads the category model, keeping the current category only
 * when it still belongs to the chosen service. Enter in the category field calls the overridable
 * onCategoryChanged hook.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.StandardNewsService;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class NewsServiceAndCategoryControl {
    private static final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * The same String instance goes into the combo box and is compared with ==, so only this
     * object, not an equal string from elsewhere, counts as the "all services" entry.
     */
    private final String allServicesLabel = languageManager.getText("comp.news.allserv");

    private LCComboBox servicesComboBox;
    private NewsCategoryTreeTextField categoryTextField;

    public NewsServiceAndCategoryControl() {
        this(220);
    }

    /**
     * The width is passed straight to the category text field; the no-argument constructor uses
     * 220.
     */
    public NewsServiceAndCategoryControl(int width) {
        categoryTextField = new NewsCategoryTreeTextField(width) {
            @Override
            public final void onEnterPressed() {
                // The field's own Enter handling runs first, so the hook sees the category it
                // settled on.
                super.onEnterPressed();

                NewsServiceAndCategoryControl.this.onCategoryChanged();
            }
        };

        servicesComboBox = new LCComboBox();
        servicesComboBox.setMaximumRowCount(20);
        // The label is added before the services so it is the first entry, ahead of everything
        // returned by NewsUtils.getAllServices().
        servicesComboBox.addItem(allServicesLabel);
        servicesComboBox.addItems(NewsUtils.getAllServices());

        servicesComboBox.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                refreshCategoryModel();
            }
        });
        // Selecting the label only after the listener is attached lets any action event this fires
        // reach refreshCategoryModel and load the category model.
        servicesComboBox.setSelectedItem(allServicesLabel);
    }

    /**
     * Chooses the model from the selected combo entry and then picks the active node. For all
     * services it keeps the current node. For one service it keeps the node only if
     * NewsUtils.isNodeInService accepts it for that service's name, and otherwise falls back to
     * the model's root.
     */
    public final void refreshCategoryModel() {
        DefaultMutableTreeNode activeNode = categoryTextField.getActiveTreeNode();
        DefaultTreeModel model = null;
        DefaultMutableTreeNode node = null;
        Object service = servicesComboBox.getSelectedItem();

        if (service == allServicesLabel) {
            model = NewsUtils.getAllCategoriesModel();
            node = activeNode;
        } else if (service instanceof NewsUtils.ServiceInfo) {
            NewsUtils.ServiceInfo serviceInfo = (NewsUtils.ServiceInfo) service;
            StandardNewsService realService = serviceInfo.getService();

            model = realService.getCategoryModel();

            // Keep the current category only if it belongs to the selected service
            if (NewsUtils.isNodeInService(activeNode, realService.getName())) {
                node = activeNode;
            }
        }

        // If the selection is neither the label nor a ServiceInfo, model stays null and the field
        // keeps its current model and node.
        if (model != null) {
            categoryTextField.setTreeModel(model);
            categoryTextField.setActiveTreeNode(node != null ? node : (DefaultMutableTreeNode) model.getRoot());
        }
    }

    public void onCategoryChanged() {
    }

    public LCComboBox getServicesComboBox() {
        return servicesComboBox;
    }

    public NewsCategoryTreeTextField getNewsCategoryTreeTextField() {
        return categoryTextField;
    }

    /**
     * Returns null for the "all services" entry; setSelectedService maps null back to that entry,
     * so the two calls round-trip.
     */
    public String getSelectedService() {
        Object service = servicesComboBox.getSelectedItem();
        if (service == allServicesLabel) {
            return null;
        }

        NewsUtils.ServiceInfo serviceInfo = (NewsUtils.ServiceInfo) service;
        return serviceInfo.getService().getName();
    }

    public String getSelectedServiceDescription() {
        Object service = servicesComboBox.getSelectedItem();
        if (service == allServicesLabel) {
            return allServicesLabel;
        }

        return ((NewsUtils.ServiceInfo)service).getService().getDescription();
    }

    public void setSelectedService(String service) {
        // A non-null name is turned into its ServiceInfo through NewsUtils.getServiceInfo before
        // it is selected.
        servicesComboBox.setSelectedItem(service == null ? allServicesLabel : NewsUtils.getServiceInfo(service));
    }

    public NewsCategoryInfo getNewsCategoryInfo() {
        return categoryTextField.getNewsCategoryInfo();
    }

    public void setNewsCategoryInfo(NewsCategoryInfo info) {
        categoryTextField.setNewsCategoryInfo(info);
    }

    /**
     * Reloads the model after the mode switch so the field rebuilds its tree and active node under
     * the new setting.
     */
    public void setMultipleCategoriesEnabled(boolean enabled) {
        categoryTextField.setMultipleCategoriesEnabled(enabled);
        refreshCategoryModel();
    }
}
