package com.lanvofen.livecharts.cobrand.baml.portfoliodetail;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * The portfolio detail pad's own colours, used while nothing is stored for the pad.
 */
public class PortfolioDetailPropertiesTest {

    @Test
    public void defaultTextShowsOnItsBackground() {
        PortfolioDetailProperties p = new PortfolioDetailProperties();
        assertNotEquals(p.pageBackground, p.labelColor);
        assertNotEquals(p.pageBackground, p.valueColor);
        assertNotEquals(p.headerBackground, p.headerText);
    }
}
