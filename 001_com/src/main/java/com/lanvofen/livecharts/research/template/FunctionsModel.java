/*
 * A lazily created singleton whose model is a FreeMarker hash of two one-argument methods.
 * localized asks TemplateManager for a key's text, and urlEncode passes its text to CommonUtils.
 * Each method's exec checks the argument count and wraps the String result in a SimpleScalar.
 */
package com.lanvofen.livecharts.research.template;

import com.lanvofen.util.common.CommonUtils;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * The "functions" model, shared by all templates: ${functions.localized("key")} gives the
 * localized template text of a key, and ${functions.urlEncode(text)} encodes a value for a link.
 */
public final class FunctionsModel extends ModelProviderAdapter {
    private static FunctionsModel instance;

    private final SimpleHash model = new SimpleHash();

    private FunctionsModel() {
        // Marked complete at once, since the hash is filled here and has nothing left to wait for.
        complete = true;
        model.put("localized", new Function() {
            String apply(String argument) {
                return TemplateManager.getInstance().getLocalizedString(argument);
            }
        });
        model.put("urlEncode", new Function() {
            String apply(String argument) {
                return CommonUtils.urlEncode(argument);
            }
        });
    }

    /**
     * synchronized so two threads cannot each build their own instance.
     */
    public static synchronized FunctionsModel getInstance() {
        if (instance == null) {
            instance = new FunctionsModel();
        }
        return instance;
    }

    public TemplateModel getModel() {
        return model;
    }

    @Override
    public String getModelType() {
        return "functions";
    }

    /**
     * Shared by every template, so it is never torn down.
     */
    public void release() {
    }

    /** A function of one text argument. */
    private abstract static class Function implements TemplateMethodModel {
        abstract String apply(String argument);

        /**
         * FreeMarker hands over the arguments as a list; any count other than one fails the
         * template. The single argument is cast to String before apply.
         */
        public TemplateModel exec(List arguments) throws TemplateModelException {
            if (arguments.size() != 1) {
                throw new TemplateModelException("One argument expected, got " + arguments.size());
            }
            return new SimpleScalar(apply((String) arguments.get(0)));
        }

        public boolean isEmpty() {
            return false;
        }
    }
}
