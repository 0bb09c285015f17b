/*
 * Tree node holding either a WebFeed, which makes it a leaf, or a WebFeedCategory, which makes it
 * a branch; name reads and writes go to that object. Children are re-sorted on every insert, with
 * categories first and then by name ignoring case. The label shows an unread count when it is
 * non-zero.
 */
package com.lanvofen.livecharts.webfeed;

import java.util.Collections;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public final class FeedTreeNode extends DefaultMutableTreeNode implements Comparable {
    boolean wasExpanded;
    private int unreadCount;

    public FeedTreeNode(String userObject) {
        super(userObject);
    }

    public FeedTreeNode(Object userObject) {
        super(userObject);
    }

    @Override
    public final void insert(final MutableTreeNode newChild, final int childIndex) {
        super.insert(newChild, childIndex);
        // Because the list is re-sorted after each insert, childIndex only matters until the sort,
        // and the child's final place comes from compareTo.
        Collections.sort((java.util.List) children);
    }

    @Override
    public final boolean isLeaf() {
        // Leaf status follows the user object, so a category with no children is still a branch.
        return getUserObject() instanceof WebFeed;
    }

    public final String getName() {
        if (isLeaf()) {
            return ((WebFeed) getUserObject()).getName();
        } else {
            return ((WebFeedCategory) getUserObject()).getName();
        }
    }

    public final void setName(String name) {
        if (isLeaf()) {
            ((WebFeed) getUserObject()).setName(name);
        } else {
            ((WebFeedCategory) getUserObject()).setName(name);
        }
    }

    public final void setWasExpanded(boolean wasExpanded) {
        this.wasExpanded = wasExpanded;
    }

    @Override
    public final String toString() {
        // A node named News with 3 unread shows News (3); with 0 unread it shows just News.
        return getName() + (unreadCount == 0 ? "" : " (" + unreadCount + ")");
    }

    public final int getNumUnread() {
        return unreadCount;
    }

    public final void setNumUnread(int numUnread) {
        this.unreadCount = numUnread;
    }

    /**
     * A feed compared with a category returns 1, so categories sort before feeds; two nodes of the
     * same kind compare by name, ignoring case.
     */
    public final int compareTo(Object o) {
        final FeedTreeNode other = (FeedTreeNode) o;
        if (isLeaf() && !other.isLeaf()) {
            return 1;
        } else {
            if (!this.isLeaf() && other.isLeaf()) {
                return -1;
            } else {
                return getName().compareToIgnoreCase(other.getName());
            }
        }
    }
}
