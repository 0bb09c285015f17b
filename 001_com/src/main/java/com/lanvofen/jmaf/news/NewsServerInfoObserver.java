package com.lanvofen.jmaf.news;

/**
 * Observer of news server information.
 */
public interface NewsServerInfoObserver {
}
