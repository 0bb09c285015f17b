/*
 * Command that opens the non-blocking admin message frame. Also holds helpers that take the lower
 * or higher of two prices and skip any value Price.isValid rejects.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.runtime.adminmsg.NonblockingAdminMsgFrame;
import com.lanvofen.util.Command;

public class MinMaxHelper implements Command {

    /**
     * The applet argument is not kept.
     */
    MinMaxHelper(MonsoonApplet applet) {

    }

    public final void execute() {

        NonblockingAdminMsgFrame.showFrame();
    }

    public MinMaxHelper() {
    }

    public static double minValid(double a, double b) {

        double retVal;

        // If only one value is valid it is returned. If neither is valid, b is returned as it is.
        if (Price.isValid(a) && Price.isValid(b)) {
            // With both values valid, minValid(5.0, 3.0) returns 3.0, and maxValid on the same
            // pair returns 5.0.
            retVal = Math.min(a, b);
        } else if (Price.isValid(a)) {
            retVal = a;
        } else {
            retVal = b;
        }
        return retVal;

    } // static double minValid (double a, double b)

    public static double maxValid(double a, double b) {

        double retVal;

        // Same rule as minValid: a single valid value wins, otherwise b.
        if (Price.isValid(a) && Price.isValid(b)) {
            retVal = Math.max(a, b);
        } else if (Price.isValid(a)) {
            retVal = a;
        } else {
            retVal = b;
        }
    return retVal;

  } //static double maxValid (double a, double b)

}
