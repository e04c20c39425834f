/*
 * Checks RequestBlock's little-endian wire layout (2-byte idx, endpoint, id, 2-byte length,
 * payload), parsing from a slice of a larger buffer, and the rejection of malformed input and
 * out-of-range fields.
 */
package com.lb.ltdrawer.suit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class RequestBlockTest {
	
	@Test
	public void packsLittleEndianAndParsesBack() throws Exception {
		RequestBlock rb = new RequestBlock(6, 2, new byte[] {9, 8, 7});
		rb.setIdx(0xD00D);
		byte[] packed = rb.getBytes();
		// 0xD00D is written low byte first, and the length 3 becomes 3, 0.
		assertArrayEquals(new byte[] {0x0D, (byte)0xD0, 6, 2, 3, 0, 9, 8, 7}, packed);
		
		byte[] framed = new byte[packed.length + 4];
		// Two spare bytes on each side show that the (buffer, offset, length) constructor reads
		// only its slice.
		System.arraycopy(packed, 0, framed, 2, packed.length);
		RequestBlock parsed = new RequestBlock(framed, 2, packed.length);
		assertEquals(0xD00D, parsed.getIdx());
		assertEquals(6, parsed.getEp());
		assertEquals(2, parsed.getId());
		assertEquals(rb, parsed);
		assertNull("an empty payload reads as null", new RequestBlock(new RequestBlock(5, 0).getBytes()).getData());
	}
	
	@Test
	public void rejectsMalformedBlocksAndFieldsOutOfRange() {
		// Five bytes, one short of the six-byte header.
		assertThrows(RequestBlock.FormatException.class, () -> new RequestBlock(new byte[] {0, 0, 2, 0, 0}));
		// The length field says 2, but only one payload byte follows.
		assertThrows("length field larger than the payload", RequestBlock.FormatException.class, () -> new RequestBlock(new byte[] {0, 0, 2, 0, 2, 0, 1}));
		// 256 does not fit the one-byte endpoint.
		assertThrows(IllegalArgumentException.class, () -> new RequestBlock(256, 0));
		assertThrows(IllegalArgumentException.class, () -> new RequestBlock(4, 0, new byte[RequestBlock.MAX_PAYLOAD + 1]));
		// idx has 16 bits, so 0x10000 is out of range.
		assertThrows(IllegalArgumentException.class, () -> new RequestBlock(4).setIdx(0x10000));
	}
}
