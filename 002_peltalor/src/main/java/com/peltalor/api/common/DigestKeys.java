/*
 * Maps each Digest subclass to one string key, its fully qualified class name. The key is cached
 * in a concurrent map, so every instance of a kind shares the same key, and keyOf and keyFor give
 * the same result.
 */
package com.peltalor.api.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The subscription keys of the digests: one key per kind of digest, the same for every instance
 * of it, made the first time it is asked for.
 */
public final class DigestKeys {

	/**
	 * Keyed by the runtime class, so each subclass of a digest kind gets a key of its own.
	 */
	private static final Map<Class<?>, String> KEYS = new ConcurrentHashMap<Class<?>, String>();

	private DigestKeys() {
	}

	/**
	 * The key of the digest's kind, made if it has none yet.
	 */
	public static String keyFor(Digest digest) {
		return KEYS.computeIfAbsent(digest.getClass(), c -> c.getName());
	}

	/**
	 * The key of the digest's kind.
	 */
	public static String keyOf(Digest digest) {
		return keyFor(digest);
	}
}
