package com.lb.ltdrawer.suit;

import java.util.Arrays;

/**
 * A class representing a request block (RB).<br>
 * <b>RB structure</b>:  (Total == 6 + MAX_PAYLOAD bytes at most) 
 * <ul>
 * 	<li>IDX (2 bytes)
 *	<li>EP  (1 byte)
 *	<li>ID  (1 byte)
 *	<li>LEN (2 bytes)
 *	<li>Payload (0-MAX_PAYLOAD bytes)
 * </ul>
 */
public class RequestBlock {
	private int idx, id, ep;
	private byte[] data;
	
	public static final int MAX_PAYLOAD = 2048;
	public static final int HDR_SIZE = 6;
	public static final int MAX_SIZE = MAX_PAYLOAD + HDR_SIZE;
	
	protected RequestBlock() {
		this.data = new byte[0];
	}
	
	public RequestBlock(int ep) {
		this(ep, 0, null);
	}
	
	public RequestBlock(int ep, int id) {
		this(ep, id, null);
	}
	
	public RequestBlock(int ep, int id, byte[] data) {
		this.setIdx(0);
		this.setId(id);
		this.setEp(ep);
		this.setData(data);
	}
	
	public RequestBlock(byte[] packed) throws FormatException {
		this(packed, 0, packed.length);
	}
	
	public RequestBlock(byte[] packed, int offset, int length) throws FormatException {
		//parse header
		if(length < RequestBlock.HDR_SIZE) throw new FormatException();
		int payload_len = (packed[offset+4] & 0xFF) | ((packed[offset+5] & 0xFF) << 8);
		if(length != RequestBlock.HDR_SIZE + payload_len) {
			//dump the whole buffer for diagnostics
			System.out.println(packed.length);
			System.out.print('[');
			for(int i = 0; i < packed.length; i++) {
				System.out.format("0x%02X ", packed[i]);
			}
			System.out.println(']');
			throw new FormatException();
		}
		this.idx = ((packed[1+offset] & 0xFF) << 8) | (packed[0+offset] & 0xFF);
		this.ep = (packed[2+offset] & 0xFF);
		this.id = (packed[3+offset] & 0xFF);
		//parse payload
		this.data = new byte[payload_len];
		System.arraycopy(packed, HDR_SIZE + offset, this.data, 0, payload_len);
	}
	/**
	 * Get packed byte array representation of RB
	 * @return byte array representing the RB
	 */
	public byte[] getBytes() {
		return RequestBlock.pack(this);
	}
	/**
	 * Set the IDX field of the RB.
	 * @param idx the address of resource.
	 */
	public void setIdx(int idx) {
		if(idx > (1<<16) - 1) throw new IllegalArgumentException("IDX out of range.");
		this.idx = idx;
	}
	/**
	 * Set the ID field of the RB.
	 * @param id the type of resource.
	 */
	public void setId(int id) {
		if(id > 255) throw new IllegalArgumentException("ID out of range.");
		this.id = id;
	}
	/**
	 * Set the EP field of the RB.
	 * @param ep the name of the resource.
	 */
	public void setEp(int ep) {
		if(ep > 255) throw new IllegalArgumentException("EP out of range.");
		this.ep = ep;
	}
	/**
	 * Set the Data field (payload) of the RB.
	 * @param data the associated data (possibly {@code null}).
	 */
	public void setData(byte[] data) {
		if(data == null) {
			this.data = new byte[0];
		} else {
			if(data.length > RequestBlock.MAX_PAYLOAD) throw new IllegalArgumentException("Payload exceeds the maximum value: " + RequestBlock.MAX_PAYLOAD);
			this.data = data;
		}
	}
	/**
	 * Get the index (IDX) field of the RB.
	 * @return the IDX field.
	 */
	public int getIdx() {
		return this.idx;
	}
	/**
	 * Get the ID field of the RB.
	 * @return the ID field.
	 */
	public int getId() {
		return this.id;
	}
	/**
	 * Get the EP field of the RB.
	 * @return the EP field.
	 */
	public int getEp() {
		return this.ep;
	}
	/**
	 * Get the Length field of the RB.
	 * @return the payload length.
	 */
	public int getLen() {
		return this.data.length;
	}
	/**
	 * Get the Data field (payload) of the RB.
	 * @return the Data field (possibly {@code null}).
	 */
	public byte[] getData() {
		return (this.data.length == 0) ? null : this.data;
	}
	/**
	 * Compare this RB to another object.<br>
	 * Equality criterion: equal ep, id and data.
	 * @param obj the other object
	 * @return {@code true} if the other object is a {@link RequestBlock} and it is equal to this RB.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof RequestBlock == false) return false;
		RequestBlock rb = (RequestBlock)obj;
		return (this.ep == rb.ep) && (this.id == rb.id) && Arrays.equals(this.data, rb.data);
	}
	/**
	 * Pack the RB into a byte array.
	 * @param rb the RB instance.
	 * @return packed RB
	 */
	public static byte[] pack(RequestBlock rb) {
		byte[] buf = new byte[HDR_SIZE + rb.data.length];
		buf[0] = (byte)(rb.idx & 0xFF);
		buf[1] = (byte)((rb.idx >> 8) & 0xFF);
		buf[2] = (byte)rb.ep;
		buf[3] = (byte)rb.id;
		buf[4] = (byte)rb.data.length;
		buf[5] = (byte)(rb.data.length >> 8);
		System.arraycopy(rb.data, 0, buf, HDR_SIZE, rb.data.length);
		return buf;
	}
	
	static public class FormatException extends Exception {
	}
}
