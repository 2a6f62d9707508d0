/*
 * Exercises BitVector. Setting a bit beyond the current size grows the vector and keeps earlier
 * bits. Bits past the size read as unset, isContinuousSet includes both ends of its range, and
 * setting bit -1 changes nothing.
 */
package sse.ngts.common.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BitVectorTest {

	@Test
	public void growsWhenSetBeyondItsSizeAndKeepsEarlierBits() {
		BitVector bv = new BitVector(64);
		bv.set(3);
		bv.set(200);

		assertTrue(bv.size() > 200);
		assertTrue(bv.isSet(3));
		assertTrue(bv.isSet(200));
		assertFalse(bv.isSet(199));
		// A bit far beyond even the grown size reads false rather than failing.
		assertFalse(bv.isSet(100000));
	}

	@Test
	public void isContinuousSetChecksEveryBitOfTheRangeInclusive() {
		BitVector bv = new BitVector(64);
		for (int i = 0; i < 70; i++) {
			bv.set(i);
		}
		assertTrue(bv.isContinuousSet(0, 69));
		// Bit 70 was never set, so a range that includes it fails.
		assertFalse(bv.isContinuousSet(0, 70));

		bv.set(71);
		// Both ends are set, but bit 70 inside the range is not, so the check fails.
		assertFalse(bv.isContinuousSet(60, 71));
	}

	@Test
	public void seqNoZeroOfAnEmptyStreamSetsNothing() {
		// setDumpedMaxSeqNo(0) sets bit -1
		BitVector bv = new BitVector(64);
		bv.set(-1);
		assertFalse(bv.isSet(0));
		assertEquals(64, bv.size());
	}
}
