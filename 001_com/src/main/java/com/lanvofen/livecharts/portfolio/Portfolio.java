/*
 * Holds a named, ordered list of portfolio positions in which a null entry marks an empty slot,
 * plus a type, a preferred rows-per-column value, a server id and changed, disabled and loaded
 * flags. applyProperties rebuilds this state from session properties and getSessionProperties
 * writes it back, using "pos<i>." prefixed sub-properties for each position and a "pos<i>.empty"
 * key for each null slot. createPortfolio copies the list into a new instance with cloned
 * positions. getIcon picks an icon from the type and the flags.
 */
package com.lanvofen.livecharts.portfolio;

import com.lanvofen.jmaf.portfolio.PortfolioType;
import com.lanvofen.jmaf.tuple.IPortfolio;
import com.lanvofen.jmaf.tuple.IPortfolioPosition;
import com.lanvofen.livecharts.common.Iconifiable;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public final class Portfolio implements IPortfolio, Iconifiable {
    private String name = null;
    /**
     * Default type; getIcon gives blankType its own icon, separate from other non-external types.
     */
    private PortfolioType portfolioType = PortfolioTypes.blankType;
    /**
     * -1 means unset; getSessionProperties writes rowsincol only when the value is above zero, so
     * zero and negatives are never saved.
     */
    private int preferredRowsPerColumn = -1;
    private String serverId = null;

    /**
     * Raw list of IPortfolioPosition that may hold null entries as empty slots; index arguments to
     * the mutators go straight to List, which throws IndexOutOfBoundsException when out of range.
     */
    private List positions = new ArrayList();
    private boolean changed = false;
    private boolean disabled = false;
    private boolean loaded = false;

    public Portfolio(String name, PortfolioType pType) {
        this.name = name;
        portfolioType = pType;
    }

    public PortfolioType getPortfolioType() {
        return portfolioType;
    }

    public String getName() {
        return name;
    }

    /**
     * Delegates to the type, which builds the display name from this portfolio instead of
     * returning name directly.
     */
    public String getUID() {
        return portfolioType.getDisplayName(this);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServerId() {
        return serverId;
    }

    public void insertPosition(int index, IPortfolioPosition pos) {
        positions.add(index, pos);
    }

    public void addPositions(Collection syms) {
        positions.addAll(syms);
    }

    public void addPosition(IPortfolioPosition pos) {
        positions.add(pos);
    }
    
    public boolean isEmpty() {
        return positions.isEmpty();
    }

    public int getPositionCount() {
        return positions.size();
    }

    public IPortfolioPosition getPosition(int pos) {
        return (IPortfolioPosition)positions.get(pos);
    }

    public void removePosition(int pos) {
        positions.remove(pos);
    }

    public void clearPositions() {
        positions.clear();
    }

    public void setPosition(int pos, IPortfolioPosition p) {
        positions.set(pos, p);
    }

    public void setPreferedRowsPerColumn(int pref) {
        preferredRowsPerColumn = pref;
    }

    public int getPreferedRowsPerColumn() {
        return preferredRowsPerColumn;
    }

    public int getPortfolioSize() {
        return positions.size();
    }

    @Override
    public String toString() {
        // Falls back to localized text when no name is set.
        return CommonUtils.stringOrDefault(name,
                LanguageManager.getInstance().getText("comp.quotes.symlist"));
    }

    /** Positions are read only when loadPositions is true.
     */
    public void applyProperties(LCSessionProperties props, boolean loadPositions) {
        // Reset first so that a call with loadPositions false leaves the portfolio reporting not
        // loaded even though its positions are cleared below.
        loaded = false;
        // Absent keys leave the current name, row preference and server id unchanged.
        if (props.containsKey("name"))
            name = props.getProperty("name");
        if (props.containsKey("rowsincol"))
            preferredRowsPerColumn = props.getInt("rowsincol", -1);
        if (props.containsKey("serverid"))
            serverId = props.getProperty("serverid");
        // Positions are cleared whatever loadPositions says.
        positions.clear();
        if (loadPositions) {
            if (props.containsKey("count")) {
                int count = props.getInt("count", 0);
                for(int i = 0; i < count; i++) {
                    // Empty slots keep their index, e.g. count 3 with "pos1.empty" present yields
                    // [p0, null, p2].
                    if (props.containsKey("pos" + i + ".empty")) {
                        addPosition(null);
                        continue;
                    }
                    PortfolioPosition p = new PortfolioPosition();
                    p.loadFrom(props.getSubProperties("pos" + i + "."));
                    // A position loaded without an id becomes a null slot, so later indices still
                    // line up.
                    if (CommonUtils.isEmpty(p.getId()))
                        addPosition(null);
                    else
                        addPosition(p);
                }
            }
            loaded = true;
        }
    }

    public LCSessionProperties getSessionProperties() {
        LCSessionProperties p = new LCSessionProperties();
        if (name != null)
            p.setProperty("name", name);
        if (!CommonUtils.isEmpty(serverId))
           p.setProperty("serverid", serverId);
        if (preferredRowsPerColumn > 0)
            p.setInt("rowsincol", preferredRowsPerColumn);
        // Types with user-defined names save only name, server id and row preference, no
        // positions.
        if (!portfolioType.isUserDefinedPortfolioNames()) {
            p.setInt("count", positions.size());
            // The changed flag is saved only for the shared type and only while it is not
            // disabled.
            if (portfolioType == PortfolioTypes.sharedPortfolioType &&
                    !disabled && changed) {
                p.setBoolean("changed", true);
            }
            // Starts at -1 and is incremented before use, giving keys pos0, pos1 and so on that
            // match those read by applyProperties.
            int i = -1;
            for(Iterator it = positions.iterator(); it.hasNext(); ) {
                IPortfolioPosition pos = (IPortfolioPosition)it.next();
                i++;
                if (pos != null) {
                    p.addAllWithPrefix(pos.getSessionProperties(), "pos" + i + ".");
                } else {
                    p.setProperty("pos" + i + ".empty", "");
                }
            }
        }
        return p;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * Only clears positions; the loaded flag is left as it was.
     */
    public void load() {
        // unload
        positions.clear();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The copy keeps the row preference and loaded flag but resets serverId, changed and disabled;
     * each non-null position is cloned, so edits to the copy do not reach this list.
     */
    public IPortfolio createPortfolio(final String name, final PortfolioType pType) {
        Portfolio p = new Portfolio(name, pType);
        p.preferredRowsPerColumn = preferredRowsPerColumn;
        p.serverId = null;
        p.changed = false;
        p.disabled = false;
        p.loaded = this.loaded;
        for(Iterator it = positions.iterator(); it.hasNext(); ) {
            IPortfolioPosition pp = (IPortfolioPosition)it.next();
            p.addPosition(pp == null ? null : pp.clone());
        }
        return p;
    }

    public Icon getIcon() {
        // External types check disabled first, then changed (ignored for read-only types), then
        // show the normal shared icon.
        if (portfolioType.isExternal()) {
            if (isDisabled()) {
                return ResourceManager.shrSymListDisStateIcon.getIcon();
            } else if (isChanged() && !portfolioType.isReadOnly()) {
                return ResourceManager.shrSymListChStateIcon.getIcon();
            } else {
                return ResourceManager.shrSymListStateIcon.getIcon();
            }
        } else if (portfolioType == PortfolioTypes.blankType) {
            return ResourceManager.symListAnStateIcon.getIcon();
        }
        return ResourceManager.symListStateIcon.getIcon();
    }

    public Icon getSelectedIcon() {
        return null;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
