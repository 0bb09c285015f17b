/*
 * Pairs a log name with its level in two public, mutable fields.
 */
package com.peltalor.util.dingo;

/**
 * Level of one message log, by log id. Level 0 writes nothing; any higher level writes every
 * message.
 */
public class LogConfig {

	public String name;
	public int level;

	public LogConfig(String name, int level) {
		this.name = name;
		this.level = level;
	}
}
