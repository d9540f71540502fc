/*
 * Keeps the raw integer for the Number methods and toString, and derives a separate flags word
 * once in the constructor. The value is XORed with MAGIC_VALUE, then reduced so that at most one
 * kind bit and at most one mode bit survive, and bit 262144 survives only alongside a size bit.
 * The mask getters read slices of that word.
 */
package com.xj.anylogic.engine.internal.support;

/**
 * Wraps an integer and derives a normalized set of bit flags from it.
 */
public final class BitFlags extends Number {

	// == Constants == //
	
	private static final long serialVersionUID = 8345962009736559013L;
	
	private static int
		MAGIC_VALUE          = 427061,
		BIT_2                = 2,
		BIT_4                = 4,
		BIT_8                = 8,
		BIT_1                = 1,
		BIT_512              = 512,
		BIT_4096             = 4096,
		BIT_4097             = 4097,
		BIT_256              = 256,
		BIT_32768            = 32768,
		MASK_33294           = 33294,
		BIT_1073741824       = 1073741824;
	private static long
		BIT_262144           = 262144L;
	
	// == Fields == //
	
	private final int value;
	private final transient int flags;
	
	// == Construction == //
	
	public BitFlags(Number value) {
		this.value = value.intValue();
		int current = this.value ^ MAGIC_VALUE;
		// Kind bits are checked in the order 512, 32768, 2, 4, 8, and only the first one found is
		// kept: 518 (512|4|2) becomes 512, and 12 (8|4) becomes 4. With none of them set, only bit
		// 1 is kept.
		if((current & BIT_512) == BIT_512)
			current &= ~(BIT_32768|BIT_8|BIT_4|BIT_2);
		else if ((current & BIT_32768) == BIT_32768)
			current &= ~(BIT_512|BIT_8|BIT_4|BIT_2);
		else if ((current & BIT_2) == BIT_2)
			current &= ~(BIT_32768|BIT_512|BIT_8|BIT_4);
		else if ((current & BIT_4) == BIT_4)
			current &= ~(BIT_32768|BIT_512|BIT_8|BIT_2);
		else if ((current & BIT_8) == BIT_8)
			current &= ~(BIT_32768|BIT_512|BIT_4|BIT_2);
		else
			current &= BIT_2|BIT_1;
		// Bit 1 takes precedence over 4096, so when both are set only bit 1 remains.
		if((current & BIT_1) == BIT_1)
			current &= ~BIT_4096;
		else if((current & BIT_4096) == BIT_4096)
			current &= ~BIT_1;
		// Bit 262144 is dropped unless size bit 4 or 8 is still set after the steps above.
		if((current & (BIT_4|BIT_8)) == 0)
			current &= ~BIT_262144;
		this.flags = current;
	}
	
	// == Methods == //
	
	@Override
	public final double doubleValue() {
		return this.value;
	}
	
	@Override
	public final float floatValue() {
		return this.value;
	}
	
	@Override
	public final int intValue() {
		return this.value;
	}
	
	@Override
	public final long longValue() {
		return this.value;
	}

	public static int getMagic() {
		return 1074168886;
	}
	
	public final int getKindMask() {
		return this.flags & (BIT_512|BIT_32768|BIT_2|BIT_4|BIT_8);
	}
	
	public final int getModeMask() {
		return this.flags & (BIT_1|BIT_4096);
	}
	
	public final int getFlags() {
		return this.flags;
	}
	
	public final int getSizeMask() {
		return this.flags & (BIT_4|BIT_8);
	}
	
	@Override
	public final String toString() {
		return String.valueOf(this.intValue());
	}
}
