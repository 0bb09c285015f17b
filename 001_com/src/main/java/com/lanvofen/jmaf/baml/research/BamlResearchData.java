package com.lanvofen.jmaf.baml.research;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;

import java.util.List;

/**
 * This bean encapsulates the research results returned by a
 * soap response message.
 */
public class BamlResearchData extends BamlSoapResponseBean
{

  private List      researchResults;

  public BamlResearchData() {
  }

  /**
   * Builds an error response; researchResults stays null, so getResearchResults returns null
   * unless a list is set later.
   */
  public BamlResearchData(String errorMessageText, Exception e)
  {
    super(errorMessageText, e);
  }

  public List getResearchResults() {
    return researchResults;
  }

  public void setResearchResults(List researchResults) {
    this.researchResults = researchResults;
  }
}
