/*
 * Checks BamlPadInfo.isEntitled against FunctionalMaps built by entitlements(). A pad in the BAML
 * list is allowed when any one of its ENT_ codes is present and enabled. It is denied for a null,
 * empty or disabled map. Pads outside the list pass whatever the map holds. The list itself is
 * compared as a set, so neither its order nor any duplicates in getEntitledBamlPadTypes affect the
 * result.
 */
package com.lanvofen.livecharts.cobrand.baml.applets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvofen.jmaf.baml.common.Function;
import com.lanvofen.jmaf.baml.common.FunctionalMap;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Which BAML pads a set of ENT_* entitlement codes allows.
 */
public class BamlPadInfoTest {

    /** The entitlement map the common elements carry: each code as a function, on or off. */
    public static FunctionalMap entitlements(boolean enabled, String... codes) {
        // Each code becomes its own Function keyed by that code, and every entry shares the one
        // enabled flag passed in.
        FunctionalMap map = new FunctionalMap();
        for (String code : codes) {
            Function function = new Function();
            function.setName(code);
            function.setEnabled(enabled);
            map.put(code, function);
        }
        return map;
    }

    @Test
    public void anyOneEnabledEntitlementOfAPadAllowsIt() {
        // One trade code and one ratings code. The asserts show the trade code opens both
        // bamlorders and bamltrade and the ratings code opens bamlratings, while the holding,
        // activity and portfolio pads stay closed.
        FunctionalMap map = entitlements(true, "ENT_APP_TRADE_OPTIONS", "ENT_FN_RATINGS_SP");
        assertTrue(BamlPadInfo.isEntitled(map, "bamlorders"));
        assertTrue(BamlPadInfo.isEntitled(map, "bamltrade"));
        assertTrue(BamlPadInfo.isEntitled(map, "bamlratings"));
        assertFalse(BamlPadInfo.isEntitled(map, "bamlholding"));
        assertFalse(BamlPadInfo.isEntitled(map, "bamlactivity"));
        assertFalse(BamlPadInfo.isEntitled(map, "bamlportfoliosummary"));
        assertFalse(BamlPadInfo.isEntitled(map, "bamlportfoliodetail"));
        // A fresh map holding only the income code shows that bamlportfoliodetail is reached
        // through a code other than the two in the first map.
        assertTrue(BamlPadInfo.isEntitled(entitlements(true, "ENT_APP_INCOME_GAIN_LOSS"), "bamlportfoliodetail"));
        assertEquals(new HashSet(Arrays.asList("bamlportfoliosummary", "bamlportfoliodetail", "bamlholding",
                "bamlactivity", "bamlorders", "bamlratings", "bamltrade")),
                new HashSet(BamlPadInfo.getEntitledBamlPadTypes()));
    }

    @Test
    public void disabledOrMissingEntitlementsDenyOnlyTheBamlPads() {
        // The code is present but disabled, and that must deny exactly as a missing code does.
        assertFalse(BamlPadInfo.isEntitled(entitlements(false, "ENT_APP_HOLDINGS"), "bamlholding"));
        assertFalse(BamlPadInfo.isEntitled(null, "bamlholding"));
        assertFalse(BamlPadInfo.isEntitled(new FunctionalMap(), "bamltrade"));
        // pads without entitlements are never gated
        assertTrue(BamlPadInfo.isEntitled(null, "chart"));
        assertTrue(BamlPadInfo.isEntitled(new FunctionalMap(), "quotes"));
    }
}
