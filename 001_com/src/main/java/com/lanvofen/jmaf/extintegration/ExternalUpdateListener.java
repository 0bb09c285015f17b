/*
 * Callback interface whose single method receives an update as a Map.
 */
package com.lanvofen.jmaf.extintegration;

import java.util.Map;

public interface ExternalUpdateListener {
    void update(Map attributeValueMap);
}
