package com.lanvofen.livecharts.applets;

/**
 * Represents an object that belongs to a <code>LinkGroup</code>.
 * 
 */
public interface LinkGroupable {

	/**
	 * Gets the link group this pad is assigned to.
	 */
	public LinkGroup getLinkGroup();

	/**
	 * Assigns a link group to this pad.
	 */
	public void setLinkGroup(LinkGroup group);
}
