/*
 * Tests how BitFlags reduces a combination of bits. Only one kind bit survives, chosen by
 * priority. Without any kind bit only bit 1 is kept. Bit 1 drops bit 4096, and bit 262144 survives
 * only beside a size bit.
 */
package com.xj.anylogic.engine.internal.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitFlagsTest {

	/**
	 * Every test but the last passes its bits through flags(), which combines them with this value
	 * by XOR before the constructor sees them.
	 */
	private static final int MAGIC_VALUE = 427061;

	private static BitFlags flags(int bits) {
		return new BitFlags(bits ^ MAGIC_VALUE);
	}

	@Test
	public void onlyTheKindBitOfHighestPriorityStays() {
		// From these cases the priority is 512, then 32768, then 2, then 4, then 8.
		assertEquals(512, flags(512 | 32768 | 2 | 4 | 8).getKindMask());
		assertEquals(32768, flags(32768 | 2 | 8).getKindMask());
		assertEquals(2, flags(2 | 4 | 8).getKindMask());
		assertEquals(4, flags(4 | 8).getKindMask());
		// Bit 64 stays when the kind bit is 8.
		assertEquals(8 | 64, flags(8 | 64).getFlags());
	}

	@Test
	public void withoutAKindBitOnlyBitOneStays() {
		// Bits 16, 64 and 4096 are all dropped, while 1 stays.
		assertEquals(1, flags(1 | 16 | 64 | 4096).getFlags());
		assertEquals(0, flags(16).getFlags());
	}

	@Test
	public void bitOneExcludesBit4096() {
		// Both bits are set here, and 1 wins over 4096.
		assertEquals(1, flags(2 | 1 | 4096).getModeMask());
		assertEquals(4096, flags(2 | 4096).getModeMask());
	}

	@Test
	public void bit262144StaysOnlyWithASizeBit() {
		// 262144 stays beside 4 but is dropped beside 2.
		assertEquals(4 | 262144, flags(4 | 262144).getFlags());
		assertEquals(2, flags(2 | 262144).getFlags());
		// 262144 is not part of the size mask.
		assertEquals(8, flags(8 | 262144).getSizeMask());
	}

	@Test
	public void theFixedFlagsHaveNoSizeBit() {
		// Here the getMagic value goes to the constructor directly, not through flags(), and
		// intValue gives it back unchanged.
		BitFlags fixed = new BitFlags(BitFlags.getMagic());
		assertEquals(BitFlags.getMagic(), fixed.intValue());
		assertEquals(2, fixed.getKindMask());
		assertEquals(1, fixed.getModeMask());
		assertEquals(0, fixed.getSizeMask());
	}
}
