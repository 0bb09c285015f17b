/*
 * Checks the order model's derived answers without a session. Orders built in a given state report
 * their working lots and which requests they allow. Order types built by id and flags report
 * whether they are synthetic or algo. Algo tags parse text and write tag text, and MiFID2 fields
 * pass from an amendment through a cancel reason into the next amendment.
 */
package com.peltalor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.peltalor.util.BooleanFlag;

/**
 * The rules the order model computes: order states, order type kinds and algo tags.
 */
public class OrderRulesTest {

	/**
	 * Sets the lots and filled lots directly on order data in the given state, so each case
	 * depends on the state alone.
	 */
	private static OrderData data(int state, int lots, int filled) {
		OrderData d = new OrderData(state);
		d.lots = lots;
		d.filledLots = filled;
		return d;
	}

	private static OrderType type(int id, boolean synthetic, boolean algo) {
		// The field list holds two price fields and one date, which the counts below read back as
		// 2 prices, 1 date and 0 volumes.
		OrderType t = new OrderType("type " + id, "t" + id, id,
				new OrderField[] { OrderField.PRICE, OrderField.PRICE2, OrderField.DATE }, 0);
		t.synthetic = synthetic;
		if (algo) {
			// One tag is enough for the type to count as an algo.
			t.algoTags = Arrays.asList(new AlgoTag("7000", null));
		}
		return t;
	}

	@Test
	public void orderStatesDecideWorkingLotsAndAllowedRequests() {
		OrderData partFilled = data(OrderData.PART_FILLED_STATE, 10, 4);
		// 10 lots with 4 filled leaves 6 working.
		assertEquals(6, partFilled.getWorkingLots());
		assertTrue(partFilled.canAmend());
		assertTrue(partFilled.canCancel());
		assertTrue(partFilled.canDeactivate(null));
		assertFalse(partFilled.canActivate());

		OrderData balanceCancelled = data(OrderData.BALANCE_CANCELLED_STATE, 10, 4);
		assertTrue(balanceCancelled.isCompleted());
		assertTrue(balanceCancelled.isCancelled());
		// A cancelled balance counts as nothing working, though 6 lots were unfilled.
		assertEquals(0, balanceCancelled.getWorkingLots());
		assertFalse(balanceCancelled.canCancel());

		OrderData cancelPending = data(OrderData.CANCEL_PENDING_STATE, 5, 0);
		assertTrue(cancelPending.isPending());
		assertFalse(cancelPending.canCancel());
		assertFalse(cancelPending.canAmend());

		OrderData held = data(OrderData.REMOTE_INACTIVE_STATE, 5, 0);
		assertTrue(held.isInactive());
		assertTrue(held.isRemoteInactive());
		// A remotely inactive order has no working lots and can be activated, but it cannot be
		// deactivated locally.
		assertEquals(0, held.getWorkingLots());
		assertTrue(held.canActivate());
		assertFalse(held.canDeactivate(DeactivationType.LOCAL));

		// The constant is cast to OrderData, so the state constants are order data themselves.
		assertTrue(((OrderData) OrderState.LOCAL_INACTIVE).isLocalInactive());
	}

	@Test
	public void orderTypesTellApiAlgosFromHostAlgosAndCountTheirFields() {
		OrderType prism = type(207, true, false);
		OrderType stopLimit = type(3, true, false);
		OrderType hostAlgo = type(7001, false, true);

		// Id 207 with the synthetic flag counts as an API algo but not as a real synthetic, while
		// id 3 with the same flag is a real synthetic.
		assertTrue(OrderType.isAPIAlgoOrder(prism));
		assertFalse(prism.isRealSynthetic());
		assertTrue(stopLimit.isRealSynthetic());
		// A null order gives false rather than an exception.
		assertFalse(OrderType.isAPIAlgoOrder((Order) null));

		// isFixAlgo goes by id alone: 7001 passes, while 207 and 123456 do not.
		assertTrue(OrderType.isFixAlgo(7001));
		assertFalse(OrderType.isFixAlgo(207));
		assertFalse(OrderType.isFixAlgo(123456));
		assertTrue(hostAlgo.isAlgo());

		assertEquals(2, hostAlgo.getNumPricesReqd());
		assertEquals(1, hostAlgo.getNumDatesReqd());
		assertEquals(0, hostAlgo.getNumVolumesReqd());
	}

	@Test
	public void algoTagsTurnTextIntoValuesAndBack() throws AlgoException {
		AlgoTag lotsTag = new AlgoTag("38", AlgoTag.PatsField.LOTS_FIELD);
		// The spaces around " 12 " are trimmed before the lots field reads the text as a number.
		AlgoValue<?> lots = lotsTag.createValue(" 12 ", null);
		assertEquals(Integer.valueOf(12), lots.getValue());
		assertEquals("38=12", lots.getTagValueString());
		assertTrue(FixAlgoUtil.isSendable(lots));

		// A tag with no field keeps its text untrimmed, and all-blank text is not sendable.
		AlgoValue<?> text = new AlgoTag("9001", null).createValue("  ", null);
		assertEquals("9001=  ", text.getTagValueString());
		assertFalse(FixAlgoUtil.isSendable(text));

		try {
			lotsTag.createValue("ten", null);
			fail("lots must be a number");
		} catch (AlgoException expected) {
			// refused
		}
	}

	@Test
	public void sidesAndMifid2DataCarryOver() {
		assertSame(Side.SELL, Side.BUY.opposite());
		assertSame(Side.CROSS, Side.CROSS.opposite());
		assertEquals(Order.SELL_ORDER, Side.SELL.getCode());

		OrderAmendment amendment = new OrderAmendment(5);
		// The investment decision and both flags set here must reach the next amendment by way of
		// the cancel reason.
		amendment.setPTATradeTicketMiFID2Data("ID42", BooleanFlag.YES, BooleanFlag.NO);
		amendment.setClientOrderId("C1");
		CancelReason reason = new CancelReason(amendment);
		assertEquals("C1", reason.getClientOrderId());

		OrderAmendment next = new OrderAmendment(6);
		next.populateMiFID2Data(reason);
		assertEquals("ID42", next.getInvestmentDecision());
		assertSame(BooleanFlag.YES, next.getCommodityDerInd());
		assertSame(BooleanFlag.NO, next.getAncillaryTrading());
		// A new attributes object has no client order id.
		assertNull(new OrderAttributes().getClientOrderId());
	}
}
