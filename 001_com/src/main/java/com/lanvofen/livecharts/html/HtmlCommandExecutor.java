/*
 * Declares lookup of a ContentProvider by link href.
 */
package com.lanvofen.livecharts.html;

import com.lanvofen.jmaf.contentmanagement.ContentProvider;

public interface HtmlCommandExecutor {
    public ContentProvider getContentProvider(String href);
}
