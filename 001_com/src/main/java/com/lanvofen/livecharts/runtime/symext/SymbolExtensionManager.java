/*
 * Keeps one shared list of extension groups, the active group and the apply-on-insert flag, and
 * moves them to and from session properties. The instance is created on the first getInstance
 * call, which reads initialGroups from the 'symext.' section of the pad container's initial
 * properties. setProperties then fills the working list. backupGroups and restoreGroups give an
 * undo point: a backup stores copies of the groups, and a restore swaps those copies in.
 */
package com.lanvofen.livecharts.runtime.symext;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SymbolExtensionManager {
    private static SymbolExtensionManager instance = null;
    /**
     * Read once at construction and handed out only as copies by getInitSymbolExtensionGroups.
     */
    private List initialGroups = new ArrayList();
    /**
     * May point to a group no longer in groups, for example after removeGroup; getProperties then
     * saves an empty active name.
     */
    private SymbolExtensionGroup activeGroup = null;
    private List groups = new ArrayList();
    /**
     * Snapshot written by backupGroups and used by restoreGroups.
     */
    private SymbolExtensionGroup savedActiveGroup = null;
    private List savedGroups = new ArrayList();
    private boolean applyOnInsert = false;

    /**
     * Synchronized so that concurrent first calls create only one instance; the other methods are
     * not synchronized.
     */
    public static synchronized SymbolExtensionManager getInstance() {
        if (instance == null) {
            instance = new SymbolExtensionManager();
        }

        return instance;
    }

    /**
     * loadGroups also sets activeGroup and applyOnInsert from these properties, but findGroup
     * searches groups, which is still empty here, so activeGroup stays null.
     */
    private SymbolExtensionManager() {
        this.loadGroups((LiveChartState.getInstance()).getLcPadContainer()
                .getInitialProperties().getSubProperties("symext."),
                this.initialGroups);
    }

    public final void addGroup(SymbolExtensionGroup symbolExtensionGroup) {
        this.groups.add(symbolExtensionGroup);
    }

    public final void removeGroup(SymbolExtensionGroup symbolExtensionGroup) {
        this.groups.remove(symbolExtensionGroup);
    }

    /**
     * Case-insensitive name match where the first of any duplicates wins; a name that
     * CommonUtils.isEmpty treats as empty gives null.
     */
    public final SymbolExtensionGroup findGroup(String searchName) {
        if (!CommonUtils.isEmpty((Object) searchName)) {
            Iterator groupIterator = this.groups.iterator();

            while (groupIterator.hasNext()) {
                SymbolExtensionGroup currGroup;
                if (searchName
                        .equalsIgnoreCase((currGroup = (SymbolExtensionGroup) groupIterator.next())
                                .getName())) {
                    return currGroup;
                }
            }
        }

        return null;
    }

    public final SymbolExtensionGroup[] getSymbolExtensionGroups() {
        return (SymbolExtensionGroup[]) this.groups
                .toArray(new SymbolExtensionGroup[this.groups.size()]);
    }

    public final SymbolExtensionGroup getActiveExtensionGroup() {
        return this.activeGroup;
    }

    public final void setActiveExtensionGroup(
            SymbolExtensionGroup symbolExtensionGroup) {
        this.activeGroup = symbolExtensionGroup;
    }

    public final LCSessionProperties getProperties() {
        LCSessionProperties sessionProperties;
        (sessionProperties = new LCSessionProperties()).setInt("count",
                this.groups.size());
        int id = 0;
        Iterator symbolExtensionGroupIterator = this.groups.iterator();

        while (symbolExtensionGroupIterator.hasNext()) {
            sessionProperties.addAllWithPrefix(
                    ((SymbolExtensionGroup) symbolExtensionGroupIterator
                            .next()).getProperties(), "group" + id + ".");
            ++id;
        }

        // The active group is saved only by name and only while it is still listed; loading
        // resolves it with findGroup, so among duplicate names the first one becomes active.
        if (this.activeGroup != null
                && this.groups.contains(this.activeGroup)) {
            sessionProperties.setProperty("active", this.activeGroup.getName());
        } else {
            sessionProperties.setProperty("active", "");
        }

        sessionProperties.setBoolean("applyoninsert", this.applyOnInsert);
        return sessionProperties;
    }

    public final void setProperties(LCSessionProperties sessionProperties) {
        this.loadGroups(sessionProperties, this.groups);
    }

    private void loadGroups(LCSessionProperties sessionProperties, List list) {
        // Clears the target first, so loading replaces rather than merges; groups without a name
        // are skipped.
        list.clear();
        int groupsCount = sessionProperties.getInt("count", 0);

        for (int i = 0; i < groupsCount; ++i) {
            SymbolExtensionGroup symbolExtensionGroup;
            if (!CommonUtils
                    .isEmpty((Object) (symbolExtensionGroup = new SymbolExtensionGroup(
                            sessionProperties.getSubProperties("group" + i
                                    + "."))).getName())) {
                list.add(symbolExtensionGroup);
            }
        }

        // Must run after the list is filled, because findGroup searches groups.
        this.activeGroup = this.findGroup(sessionProperties
                .getProperty("active"));
        this.applyOnInsert = sessionProperties.getBoolean("applyoninsert",
                false);
    }

    /**
     * Copies each group so later edits do not touch the snapshot; the active group is matched by
     * identity to find its copy.
     */
    public final void backupGroups() {
        this.savedActiveGroup = null;
        this.savedGroups = new ArrayList();
        Iterator symbolExtensionGroupIterator = this.groups.iterator();

        while (symbolExtensionGroupIterator.hasNext()) {
            SymbolExtensionGroup toSave;
            SymbolExtensionGroup savingGroup = (toSave = (SymbolExtensionGroup) symbolExtensionGroupIterator
                    .next()).copy();
            this.savedGroups.add(savingGroup);
            if (this.activeGroup == toSave) {
                this.savedActiveGroup = savingGroup;
            }
        }

    }

    /**
     * The saved copies themselves become the live groups. A restore with no backup since the last
     * one empties groups and sets activeGroup to null, because savedGroups is left empty.
     */
    public final void restoreGroups() {
        if (this.savedGroups != null) {
            this.groups.clear();
            this.groups.addAll(this.savedGroups);
        }

        this.activeGroup = this.savedActiveGroup;
        this.savedGroups.clear();
        this.savedActiveGroup = null;
    }

    /**
     * Builds fresh copies on each call, so callers cannot change initialGroups.
     */
    public final SymbolExtensionGroup[] getInitSymbolExtensionGroups() {
        SymbolExtensionGroup[] symbolExtensionGroupArr = new SymbolExtensionGroup[this.initialGroups.size()];

        for (int i = 0; i < this.initialGroups.size(); ++i) {
            symbolExtensionGroupArr[i] = new SymbolExtensionGroup(
                    (SymbolExtensionGroup) this.initialGroups.get(i));
        }

        return symbolExtensionGroupArr;
    }

    public final boolean isApplyOnInsertAndPaste() {
        return this.applyOnInsert;
    }

    public final void setApplyOnInsertAndPaste(boolean applyOnInsert) {
        this.applyOnInsert = applyOnInsert;
    }
}
