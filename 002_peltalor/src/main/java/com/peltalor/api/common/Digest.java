package com.peltalor.api.common;

/**
 * A price subscription of one kind of reader: each subclass stands for one way of reading a
 * tradable's prices, and {@link DigestKeys} turns it into the key the tradable knows it by.
 */
public abstract class Digest {
}
