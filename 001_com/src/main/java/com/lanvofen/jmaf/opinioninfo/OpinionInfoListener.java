package com.lanvofen.jmaf.opinioninfo;

/**
 * This is an empty marker type. It declares no callbacks.
 */
public interface OpinionInfoListener {}
