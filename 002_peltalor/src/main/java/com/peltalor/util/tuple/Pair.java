/*
 * Holds two values, either of which may be null, with value equality and a hash built from both,
 * so pairs work as map or set keys.
 */
package com.peltalor.util.tuple;

/**
 * Two values kept together. Equal when both values are equal, so a pair can be a map key.
 */
public class Pair<A, B> {

	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Any Pair can compare equal, including a subclass or one with other type arguments;
		// Objects.equals treats two nulls as equal.
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return java.util.Objects.equals(first, other.first) && java.util.Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal pairs hash alike.
		return java.util.Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "[" + first + ", " + second + "]";
	}
}
