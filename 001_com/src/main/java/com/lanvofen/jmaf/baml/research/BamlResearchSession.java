package com.lanvofen.jmaf.baml.research;

import com.lanvofen.jmaf.baml.BamlBaseSession;

/**
 * Session interface for research requests.
 */
public interface BamlResearchSession extends BamlBaseSession {


  /**
   * Every research session implements this query, which returns an int.
   */
  int queryResearchCount(String key, int count, boolean flag);

}
