/*
 * Activity table settings: the common table properties plus the number of rows asked for per page.
 */
package com.lanvofen.livecharts.cobrand.baml.activity;

import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonProperties;

public final class ActivityProperties extends BamlCommonProperties {

  public int itemsPerPage = 100;

  public ActivityProperties() {
    super();
  }
}
