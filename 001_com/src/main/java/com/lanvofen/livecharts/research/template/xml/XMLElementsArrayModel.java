/*
 * Holds one XMLElementModel per given element, in the given order. It serves them by index and
 * through hasNext/next iteration, and it reads as a hash or as a string through its first element.
 */
package com.lanvofen.livecharts.research.template.xml;

import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateListModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Elements of one tag name as a template list. Read as a hash or as text, it answers for its first
 * element, so a single child reads like the element itself.
 */
public class XMLElementsArrayModel implements TemplateListModel, TemplateHashModel, TemplateScalarModel {
    private List models = new ArrayList();
    /**
     * Iteration cursor kept in the instance, so after one full pass hasNext stays false until
     * rewind resets it to 0.
     */
    private int position = 0;

    public XMLElementsArrayModel(List elements) {
        for (int i = 0; i < elements.size(); i++) {
            models.add(new XMLElementModel((Element) elements.get(i)));
        }
    }

    public boolean hasNext() {
        return position < models.size();
    }

    public TemplateModel next() throws TemplateModelException {
        // Reading past the end throws instead of returning null, so callers check hasNext first.
        if (position >= models.size()) {
            throw new TemplateModelException("List end already reached.");
        }
        return (TemplateModel) models.get(position++);
    }

    public void rewind() {
        position = 0;
    }

    public boolean isRewound() {
        return position == 0;
    }

    /**
     * The element at the index; null (a missing value) outside the list.
     */
    public TemplateModel get(int index) {
        return (index < 0 || index >= models.size()) ? null : (TemplateModel) models.get(index);
    }

    public TemplateModel get(String key) {
        // With no elements every key is missing and the text is empty, just like an
        // XMLElementModel without an element.
        return models.isEmpty() ? null : ((XMLElementModel) models.get(0)).get(key);
    }

    public String getAsString() {
        return models.isEmpty() ? "" : ((XMLElementModel) models.get(0)).getAsString();
    }

    public boolean isEmpty() {
        return models.isEmpty();
    }
}
