/*
 * Holds the fixed product-type filters for the orders view, each pairing an id, a message key and
 * a product type, and looks one up by id.
 */
package com.lanvofen.livecharts.cobrand.baml.orders;

import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.livecharts.utils.FilterDisplay;

public final class OrdersFilters {

    /**
     * Only allFilter is public; other classes reach the rest through the filters array or
     * findFilter.
     */
    public static final FilterDisplay allFilter = new FilterDisplay
        ("PAll", "common.all", BamlProductType.ALL);

    private static FilterDisplay equityFilter = new FilterDisplay
            ("PEQ", "ordersfilter.product.equity", 
                    BamlProductType.EQUITY);

    private static FilterDisplay optionFilter = new FilterDisplay
            ("POP", "ordersfilter.product.option", 
                    BamlProductType.OPTION);

    private static FilterDisplay mutualFundFilter = new FilterDisplay
            ("PMF", "ordersfilter.product.mutualfund",
                    BamlProductType.MUTUAL_FUND);

    public static final FilterDisplay[] filters;

    static {
        // findFilter searches only this array, so a filter left out of it cannot be found by id.
        filters = new FilterDisplay[] {
            allFilter, equityFilter, optionFilter, mutualFundFilter
        };
    }

    public static FilterDisplay findFilter(String id) {
        return FilterDisplay.findById(filters, id);
    }

}
