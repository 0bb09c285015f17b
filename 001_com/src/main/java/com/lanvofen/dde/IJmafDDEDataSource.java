/*
 * Contract the DDE server uses to vet topics, start and stop item links, and fetch each item's
 * current value as text.
 */
package com.lanvofen.dde;

import com.lanvofen.util.Disposable;

public interface IJmafDDEDataSource extends Disposable
{
    boolean isTopicRelevant(String topic);
    boolean initItem(String topic, String item, JavaDDEServer ddeServer);
    boolean deinitItem(String topic, String item);
    String getValue(String topic, String item);
}
