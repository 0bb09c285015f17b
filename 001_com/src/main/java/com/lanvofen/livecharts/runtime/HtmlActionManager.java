/*
 * Turns UI events into JavaScript calls in the host page. functionOf reads the bound function name
 * from the default session properties of the current LCPadContainer, and buildCall makes a call
 * expression from it and the arguments. invokeAction hands that expression to the container to
 * evaluate for the component. The binding is read on every call rather than stored.
 */
package com.lanvofen.livecharts.runtime;

import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Component;

/**
 * Calls back into the host page: each action may be bound to a JavaScript function by the
 * session property "htmlaction.NAME"; invoking it evaluates FUNCTION(arg, ...) in the page.
 */
public final class HtmlActionManager {

    /**
     * The events the page can be told about.
     */
    public enum HtmlAction {
        /**
         * The constant names themselves form the property keys, so renaming one changes which
         * property binds it.
         */
        widgetfocusgained, widgetsymbolchanged, widgetclose, widgetresize,
        widgettitlepress, widgettitleclick, widgettitlerelease, widgettitledrag,
        statesymbolchanged
    }

    private static final HtmlActionManager instance = new HtmlActionManager();

    private HtmlActionManager() {
    }

    public static HtmlActionManager getInstance() {
        return instance;
    }

    /**
     * The page function bound to the action, or null.
     */
    private static String functionOf(HtmlAction action) {
        LiveChartState state = LiveChartState.getInstance();
        LCPadContainer container = state != null ? state.getLcPadContainer() : null;
        if (container == null || container.getDefaultSessionProperties() == null)
            return null;
        String function = container.getDefaultSessionProperties().getProperty("htmlaction." + action.name());
        // An empty binding counts as unbound; a bound name is trimmed, so " onFocus " becomes
        // onFocus.
        return CommonUtils.isEmpty(function) ? null : function.trim();
    }

    public boolean hasAction(HtmlAction action) {
        return functionOf(action) != null;
    }

    /**
     * The call of the function with the arguments: strings quoted and escaped, numbers and
     * booleans as they are, null as null.
     */
    static String buildCall(String function, Object[] args) {
        StringBuilder sb = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0)
                sb.append(", ");
            Object arg = args[i];
            if (arg == null) {
                sb.append("null");
            } else if (arg instanceof Number || arg instanceof Boolean) {
                // Numbers and booleans go in through their string form, unquoted: 3.5 and true
                // stay 3.5 and true.
                sb.append(arg);
            } else {
                // Other values go in single quotes: quotes and backslashes get a backslash, a
                // newline becomes \n and a carriage return is dropped. The text it's, CR, LF, ok
                // becomes 'it\'s\nok'.
                String s = arg.toString();
                sb.append('\'');
                for (int c = 0; c < s.length(); c++) {
                    char ch = s.charAt(c);
                    if (ch == '\'' || ch == '\\')
                        sb.append('\\');
                    if (ch == '\n')
                        sb.append("\\n");
                    else if (ch != '\r')
                        sb.append(ch);
                }
                sb.append('\'');
            }
        }
        return sb.append(')').toString();
    }

    /**
     * Evaluates the bound function in the page holding the component; does nothing when the
     * action is not bound.
     */
    public Object invokeAction(Component component, HtmlAction action, Object... args) {
        String function = functionOf(action);
        if (function == null)
            return null;
        // Returns whatever the page's evaluation returns.
        return LiveChartState.getInstance().getLcPadContainer().evalJavaScript(component, buildCall(function, args));
    }
}
