package com.peltalor.tools.wholesale;

import com.peltalor.api.OrderException;
import com.peltalor.api.Order;
import com.peltalor.api.OrderSpecification;
import com.peltalor.generalgui.ui.orders.DefaultOrderHandler;

import java.awt.Component;

/**
 * {@link com.peltalor.generalgui.ui.orders.OrderHandler} which handles sending fat finger orders
 */
public class FatFingerOrderHandler extends DefaultOrderHandler {

    /**
     * Order types 42 to 46 pass a limit check first; on failure null is returned and nothing is
     * sent. They go out through the overload that also takes orderSpec.flipSide(). Other types are
     * sent unchanged.
     */
    @Override
    public Order newOrder(OrderSpecification orderSpec, boolean confirm, Component linkedComponent) throws OrderException {
    	switch (orderSpec.getOrderType().getOrderTypeId()) {
    	    // Fat finger order types
    	    case 42:
    	    case 43:
    	    case 44:
    	    case 45:
    	    case 46:
    	    	// Verify that any limits are OK
    	        if (!verifyFatFingerLimits(true, orderSpec, null, linkedComponent)) {
    	            return null;
    	        }
    	        
    	        return super.newOrder(orderSpec,orderSpec.flipSide(), confirm, linkedComponent);
    	        
    		default:
    		{
    	        return super.newOrder(orderSpec,  confirm, linkedComponent);
    		}// of an otherwise clause
    	}// of switch

    	
    }// of newOrder 
    
}// of the class FatFingerOrderHandler
