/*
 * Session facet that opens a ContentProvider for a content key, passing an OpinionInfoListener.
 */
package com.lanvofen.jmaf.contentmanagement;

import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.SessionFacet;

public interface ContentManagementSession extends SessionFacet {
    public ContentProvider openContentProvider(String contentKey, OpinionInfoListener listener);
}
