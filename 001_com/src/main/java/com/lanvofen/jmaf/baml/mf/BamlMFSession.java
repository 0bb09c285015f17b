/*
 * Session contract for mutual fund orders: validate and place each take an order and an
 * OpinionInfoListener and return an int.
 */
package com.lanvofen.jmaf.baml.mf;

import com.lanvofen.jmaf.baml.BamlBaseSession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;

public interface BamlMFSession extends BamlBaseSession {

   int validateOrder(BamlMFOrder order, OpinionInfoListener listener);

   int placeOrder(BamlMFOrder order, OpinionInfoListener listener);
}
