/*
 * Checked exception carrying a sectors fetch or server error message, optionally wrapping the
 * underlying cause.
 */
package com.lanvofen.livecharts.sectors;

public final class SectorsException
    extends Exception
{
  public SectorsException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public SectorsException(String message) {
    super(message);
  }
}
