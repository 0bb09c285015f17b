/*
 * Session contract with one call, which requests an option order's detail by integer id, takes an
 * OpinionInfoListener and returns an int.
 */
package com.lanvofen.jmaf.baml.option;

import com.lanvofen.jmaf.baml.BamlBaseSession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;

public interface BamlOptionSession extends BamlBaseSession {

   int requestOptionOrderDetail(int orderId, OpinionInfoListener listener);
}
