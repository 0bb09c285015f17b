/*
 * An immutable pair of an expired object and the date it expired from, kept until such records are
 * purged.
 */
package com.peltalor.tools.conditional.orderManager;

import java.util.Date;

/**
 * The record of an expired object that the session keeps until it is purged: what expired and
 * since when.
 */
public class Zombie {

	private final Object target;
	private final Date since;

	public Zombie(Object target, Date since) {
		this.target = target;
		this.since = since;
	}

	public Object getTarget() {
		return target;
	}

	public Date getSince() {
		return since;
	}
}
