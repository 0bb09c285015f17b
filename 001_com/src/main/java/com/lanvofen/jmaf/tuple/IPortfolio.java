/*
 * Contract for a named portfolio with a UID, a server id, a type and an ordered, index-addressed
 * list of positions. It adds change tracking, session properties and loading through load and
 * isLoaded.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.portfolio.PortfolioType;
import com.lanvofen.util.common.Disabable;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.Collection;

public interface IPortfolio extends Disabable {


    com.lanvofen.jmaf.portfolio.PortfolioType getPortfolioType();
    
    String getName();

    String getUID();

    void setName(String name);

    int getPortfolioSize();

    boolean isEmpty();

    int getPositionCount();

    IPortfolioPosition getPosition(int idx);

    void removePosition(int idx);

    void clearPositions();

    void addPosition(IPortfolioPosition pp);

    void insertPosition(int idx, IPortfolioPosition pp);

    void addPositions(Collection positions);

    void setPosition(int index, IPortfolioPosition pp);

    void setPreferedRowsPerColumn(int pref);

    int getPreferedRowsPerColumn();

    void applyProperties(LCSessionProperties props, boolean saveSettings);

    LCSessionProperties getSessionProperties();

    void setChanged(boolean changed);

    boolean isChanged();

    void setServerId(String serverId);

    String getServerId();


    /**
     * Factory for a new portfolio of the given name and type, called on an existing instance.
     */
    IPortfolio createPortfolio(String name, PortfolioType type);

    void load();
    boolean isLoaded();

    /**
     * Whether positions (quantity, entry and exit) can be kept here; external lists keep symbols
     * only.
     */
    default boolean allowsPositions() {
        // Requires getPortfolioType to return non-null, or this throws NullPointerException.
        return !getPortfolioType().isExternal();
    }



}
