/*
 * Mutable name and description pair for one supported index. Equality and hash both use name and
 * desc, with the hash being 31 times the name's hash plus the desc's. toString returns just the
 * name.
 */
package com.lanvofen.jmafkit.idms;

public final class SymbolContainer {
	private String name;

	private String desc;

	public SymbolContainer() {
	}

	/**
	 * Used when both values are known; the no-argument form is filled in through the setters.
	 */
	public SymbolContainer(String name, String desc) {
		this.name = name;
		this.desc = desc;
	}

	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getDesc() {
		return this.desc;
	}

	public final void setDesc(String desc) {
		this.desc = desc;
	}

	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}

		SymbolContainer csf = (SymbolContainer) o;

		if (!this.desc.equals(csf.desc)) {
			return false;
		}
		if (!this.name.equals(csf.name)) {
			return false;
		}

		return true;
	}

	public final int hashCode() {
		int result;
		result = this.name.hashCode();
		result = 31 * result + this.desc.hashCode();
		return result;
	}

	public final String toString() {
		return this.name;
	}
}
