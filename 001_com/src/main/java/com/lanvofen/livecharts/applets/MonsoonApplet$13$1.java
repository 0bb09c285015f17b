package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.LCPersistenceManagerException;
import com.lanvofen.livecharts.portfolio.PortfolioManager;
import com.lanvofen.livecharts.portfolio.PortfolioTypes;

final class MonsoonApplet$13$1 implements Runnable {
    private MonsoonApplet$13 owner;

    MonsoonApplet$13$1(MonsoonApplet$13 owner) {
        this.owner = owner;
    }

    /**
     * Runs on the Swing event thread. The busy message is cleared in finally on every outcome, and
     * the shared portfolio type is saved afterwards even when either caught exception occurred.
     */
    public final void run() {
        try {
            this.owner.applet.persistSession();
        } catch (LCPersistenceManagerException e) {
            this.owner.applet.showMessage(((MonsoonApplet) this.owner.applet).languageManager.getString("common.errorsavingmsg", new Object[]{e.getMessage()}), 1);
        } catch (Exception e2) {
            MonsoonApplet.logger.error("", e2);
        } finally {
            this.owner.applet.showMessage(null, 2);
        }
        PortfolioManager.getInstance().saveType(PortfolioTypes.sharedPortfolioType, true);
    }
}
