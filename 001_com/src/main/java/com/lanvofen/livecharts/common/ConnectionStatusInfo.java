/*
 * Receives a connection status as text together with an icon.
 */
package com.lanvofen.livecharts.common;

import javax.swing.Icon;

public interface ConnectionStatusInfo {

  public void setStatus(String status, Icon icon);

}
