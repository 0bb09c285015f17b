/*
 * Holds one int situation, 1 by default or the given value, read back through getSituation.
 */
package com.lanvofen.jmaf.charts.study;

public final class StudyDefinition
{
  private int situation;

  public StudyDefinition()
  {
    this.situation = 1;
  }

  public StudyDefinition(int relativeSituation)
  {
    this.situation = relativeSituation;
  }

  public final int getSituation() {
    return this.situation;
  }
}
