/*
 * Runs BamlFactory.sessionCreated against a hand-built Session whose facet is a proxy answering
 * only fetchCommonElements, then compares the pad lists as sets so order does not matter.
 * Entitlements come from BamlPadInfoTest.entitlements. One case uses a plain BamlSoapResponseBean
 * that carries no common elements data.
 */
package com.lanvofen.livecharts.cobrand.baml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;
import com.lanvofen.jmaf.baml.alert.BamlAlertSession;
import com.lanvofen.jmaf.baml.common.BamlCommonElementsData;
import com.lanvofen.jmaf.baml.common.BamlCommonSession;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.session.SessionFacet;
import com.lanvofen.livecharts.cobrand.baml.applets.BamlPadInfoTest;
import com.lanvofen.util.struct.LCSessionProperties;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * BamlFactory.sessionCreated rewrites pads.list, pads.menulist and pads.toolbar from the
 * entitlements the common elements carry.
 */
public class BamlFactoryTest {

    /** A session whose BAML facets answer fetchCommonElements with the given response. */
    private static Session session(final BamlSoapResponseBean commonElements) {
        // One proxy implements both facet interfaces, so whichever BAML facet the factory asks
        // for, the same object answers.
        final Object facet = Proxy.newProxyInstance(BamlFactoryTest.class.getClassLoader(),
                new Class[] {BamlCommonSession.class, BamlAlertSession.class},
                (proxy, method, args) -> "fetchCommonElements".equals(method.getName()) ? commonElements : null);
        return new Session() {
            // Every facet class gets the same proxy.
            public SessionFacet getFacet(Class facetInterface) {
                return (SessionFacet) facet;
            }

            public String getName() {
                return "test";
            }

            public void dispose() {
            }
        };
    }

    private static BamlCommonElementsData commonElements(String... enabledCodes) {
        BamlCommonElementsData data = new BamlCommonElementsData();
        data.setGlobalFunctionalMap(BamlPadInfoTest.entitlements(true, enabledCodes));
        return data;
    }

    /**
     * Raw HashSets make the comparisons below ignore order and duplicates.
     */
    private static Set set(String... values) {
        return new HashSet(Arrays.asList(values));
    }

    @Test
    public void entitledPadsAreAddedAndTheOthersRemoved() {
        LCSessionProperties props = new LCSessionProperties();
        props.setProperty("pads.list", "chart,bamlholding,bamlactivity");
        props.setProperty("pads.menulist", "chart,bamlactivity");
        props.setProperty("pads.toolbar", "chart,bamlactivity");

        // The two codes together bring in bamlholding, bamlorders and bamltrade. bamlactivity is
        // not entitled, so it goes from every list.
        new BamlFactory().sessionCreated(props, session(commonElements("ENT_APP_HOLDINGS", "ENT_APP_TRADE_STOCKS")));

        assertEquals(set("chart", "bamlholding", "bamlorders", "bamltrade"), new HashSet(props.getSetProperty("pads.list")));
        // entitled pads never join the menu list; the trade ticket never joins the toolbar
        assertEquals(set("chart"), new HashSet(props.getSetProperty("pads.menulist")));
        // bamlholding and bamlorders join the toolbar, while bamltrade does not.
        assertEquals(set("chart", "bamlholding", "bamlorders"), new HashSet(props.getSetProperty("pads.toolbar")));
    }

    @Test
    public void withoutCommonElementsEveryBamlPadGoesAndAnEmptyMenuListStaysUnset() {
        LCSessionProperties props = new LCSessionProperties();
        props.setProperty("pads.list", "chart,bamlratings,bamltrade,news");
        props.setProperty("pads.toolbar", "bamlratings,news");

        // The response is a plain BamlSoapResponseBean, not BamlCommonElementsData, so no pad is
        // entitled.
        new BamlFactory().sessionCreated(props, session(new BamlSoapResponseBean()));

        // The BAML pads bamlratings and bamltrade are removed, and other pads are left as they
        // were.
        assertEquals(set("chart", "news"), new HashSet(props.getSetProperty("pads.list")));
        assertEquals(set("news"), new HashSet(props.getSetProperty("pads.toolbar")));
        // The menu list was never set, and it is not created empty.
        assertFalse(props.containsKey("pads.menulist"));
    }
}
