package com.lb.ltdrawer.suit;

import com.lb.io.LBSPacker;
import com.lb.suit.LEDFrameMetrics;
import com.lb.suit.LEDFrameMetricsFactory;
import com.lb.suit.SuitMetrics;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * <p>The controller of WiFi-based suit. Allows to modify the suit's properties and
 * upload data (images) to the suit. The suit is identified with its WLAN <b>IP</b> address.</p>
 */
public class WiFiSuit {
	/** The UDP port on which suit broadcasts are received. */
	public static final int PORT_UDP_BCAST = 9999;
	/** The <b>ST</b> receiving TCP port. */
	public static final int PORT_TCP = 9998;
	/** The <b>ST</b> receiving UDP port. */
	public static final int PORT_UDP = 9997;
	
	//Packet IDs
	/** The ID field of the RB. Represents a type of response: ACK. */
	protected static final int ID_ACK = 0x80;
	/** The ID field of the RB. Represents a type of response: NAK. */
	protected static final int ID_NAK = 0x81;
	/** The ID field of the RB. Represents a type of response: BSY, the resource identified by the EP is busy. */
	protected static final int ID_BSY = 0x82;
	//Endpoints
	protected static final int RB_EP_ADV = 0x00;
	protected static final int RB_EP_RSSI = 0x01;
	protected static final int RB_EP_PROP_READ = 0x02;
	protected static final int RB_EP_PROP_WRITE = 0x03;
	protected static final int RB_EP_DRAW = 0x04;
	protected static final int RB_EP_TRACK = 0x05;
	protected static final int RB_EP_FS = 0x06;
	
	private InetAddress IP;
	
	/**
	 * One socket for the whole process, shared by all suits and bound to PORT_UDP_BCAST. scan
	 * opens it on first use and reuses it afterwards.
	 */
	protected static DatagramSocket socketUDPBcast;//for broadcast listening
	private DatagramSocket socketUDP;
	
	public WiFiSuit(InetAddress IP) throws SocketException {
		this.IP = IP;
		
		// Bound to any free local port. Responses come back to it because it is also the sending
		// socket.
		this.socketUDP = new DatagramSocket();
		// After 2000 ms with no response, receive throws SocketTimeoutException. The retrying send
		// catches that exception and tries again.
		this.socketUDP.setSoTimeout(2000);
	}
	
	public InetAddress getIP() {
		return this.IP;
	}
	
	/** Releases the suit's UDP socket; no request can be sent after it. */
	public void close() {
		this.socketUDP.close();
	}
	
	public List<SuitMetrics> getMetrics() {
		List<SuitMetrics> metrics = new ArrayList<>();
		metrics.add(new LEDFrameMetrics());
		return metrics;
	}
	
	protected String readName() throws IOException {
		// Reads the property at index 0 and accepts any response. A response with no data yields
		// an empty name.
		RequestBlock rb_name = this.send(new RequestBlock(RB_EP_PROP_READ, 0), (r) -> true);
		String name = "";
		if(rb_name.getLen() > 0) {
			// Decodes with the platform default charset, the same one writeName encodes with.
			name = new String(rb_name.getData());
		}
		
		return name;
	}
	
	protected void writeName(String name) throws IOException {
		this.send(new RequestBlock(RB_EP_PROP_WRITE, 0, name.getBytes()), (r) -> r.getLen() == 0);
	}
	
	protected boolean checkTrack() throws IOException {
		// The response must carry exactly one byte. The method returns true only when that byte is
		// 0.
		RequestBlock st = this.send(new RequestBlock(RB_EP_TRACK, 0, null), (r) -> r.getLen() == 1);
		return st.getData()[0] == 0;
	}
	
	protected void play() throws IOException {
		// Index 1 on the track endpoint starts playback. The suit must acknowledge with an empty
		// response.
		this.send(new RequestBlock(RB_EP_TRACK, 1, null), (r) -> r.getLen() == 0);
	}
	
	protected void drawImage(BufferedImage img) throws IOException {
		if(img == null) return;
		// If the factory does not know the image's resolution, nothing is sent.
		LEDFrameMetrics lfm = LEDFrameMetricsFactory.forResolution(img.getWidth(), img.getHeight());
		if(lfm == null) return;
		byte[] img_data = LBSPacker.packFrame(img, lfm);
		// Sent without waiting for a response, so a lost frame is not noticed or resent.
		this.sendUDP(new RequestBlock(RB_EP_DRAW, 0, img_data));
	}
	
	/**
	 * Uses the same instance lock as send, so no frame goes out while a request is waiting for its
	 * response.
	 */
	protected synchronized void sendUDP(RequestBlock rb) throws IOException {
		DatagramPacket pkt = new DatagramPacket(rb.getBytes(), 0, rb.getBytes().length, this.IP, WiFiSuit.PORT_UDP);
		this.socketUDP.send(pkt);
	}
	
	/**
	 * Retries only on timeout. NAK, BSY, mismatch and validation errors propagate at once. If
	 * retries is 0 or less, nothing is sent and a SocketTimeoutException is thrown.
	 */
	protected synchronized RequestBlock send(RequestBlock rb, int retries, Predicate<RequestBlock> check) throws IOException {
		for(int i = 0; i < retries; i++) {
			try {
				return this.send(rb, check);
			} catch (SocketTimeoutException e) {
				System.out.println("Retry");
			}
		}
		System.out.println("Give up");
		throw new SocketTimeoutException();
	}
	
	/**
	 * One request and one response, blocking up to the socket timeout. A null check skips
	 * validation.
	 */
	protected synchronized RequestBlock send(RequestBlock rb, Predicate<RequestBlock> check) throws IOException {
		//Prepare and send the request
		this.sendUDP(rb);
		//Receive response
		DatagramPacket pkt = new DatagramPacket(new byte[RequestBlock.MAX_SIZE], RequestBlock.MAX_SIZE);
		this.socketUDP.receive(pkt);
		RequestBlock resp;
		try {
			// Only the received length is parsed. A datagram longer than MAX_SIZE arrives
			// truncated.
			resp = new RequestBlock(pkt.getData(), pkt.getOffset(), pkt.getLength());
		} catch (RequestBlock.FormatException fe) {
			throw new IOException("Invalid Request Block.");
		}
		if(resp.getEp() != rb.getEp() || resp.getIdx() != rb.getIdx()) {//check routing and sequencing
			System.out.println("Response mismatch: rb.ep = " + rb.getEp() + " rb.idx = " + rb.getIdx() + " resp.ep = " + resp.getEp() + " resp.idx = " + resp.getIdx());
			throw new IOException("Invalid packet.");
		}
		// NAK and BSY are tested before the predicate, so these responses surface as their own
		// exception types rather than as a validation error.
		if(resp.getId() == ID_NAK) throw new NakException();
		if(resp.getId() == ID_BSY) throw new BusyException();
		if(check != null && !check.test(resp)) throw new IOException("Validate error.");
		return resp;
	}
	
	/**
	 * Waits up to tout_ms for a single datagram; a tout_ms of 0 waits forever. Returns null for a
	 * non-advertisement or a malformed packet, and throws SocketTimeoutException if nothing
	 * arrives.
	 */
	public static AdvertisementBlock scan(int tout_ms) throws IOException {
		if(socketUDPBcast == null) {
			socketUDPBcast = new DatagramSocket(PORT_UDP_BCAST);
		}
		byte[] buf = new byte[1024];
		DatagramPacket pkt = new DatagramPacket(buf, buf.length);
		socketUDPBcast.setSoTimeout(tout_ms);
		socketUDPBcast.receive(pkt);
		try {
			RequestBlock rb = new RequestBlock(pkt.getData(), pkt.getOffset(), pkt.getLength());
			// Only an ACK on the advertisement endpoint with idx 0xD00D counts as an
			// advertisement.
			if(rb.getIdx() != 0xD00D || rb.getEp() != RB_EP_ADV || rb.getId() != ID_ACK) return null;
			AdvertisementBlock ab = AdvertisementBlock.parse(rb.getData());
			// The address comes from the datagram's sender, not from the payload.
			ab.address = pkt.getAddress();
			return ab;
		} catch (RequestBlock.FormatException fe) {
			fe.printStackTrace();
			return null;
		}
	}
	
	private void printbuf(byte[] buf, int offset) {
		for(int i = 0; i < buf.length - offset; i++) {
			if(i > 0 && (i % 16) == 0) System.out.println("");
			System.out.format("0x%02X ", buf[offset+i]);
		}
	}
	
	public static class AdvertisementBlock {		
		private InetAddress address;
		private int RSSI;
		
		/**
		 * Get Wi-Fi address of suit
		 * @return the IP address
		 */
		public InetAddress getAddress() {
			return this.address;
		}
		
		/**
		 * Get the Received Signal Strength Indication of the suit.<br>
		 * /unit dBm, typically about -80
		 * @return the RSSI value
		 */
		public int getRSSI() {
			return this.RSSI;
		}
		
		public static AdvertisementBlock parse(byte[] data) throws RequestBlock.FormatException {
			// The payload is exactly one signed byte in dBm, accepted only from -120 to -10
			// inclusive. For example, byte 0xB0 reads as -80.
			if(data == null || data.length != 1) throw new RequestBlock.FormatException();
			int rssi = data[0];
			if(rssi < -120 || rssi > -10) throw new RequestBlock.FormatException();
			AdvertisementBlock ab = new AdvertisementBlock();
			ab.RSSI = rssi;
			return ab;
		}
		
		@Override
		public boolean equals(Object o) {
			// Equality compares the address only and ignores RSSI.
			return (o instanceof AdvertisementBlock) && ((AdvertisementBlock)o).getAddress().equals(this.address);
		}
	}
	
	public class NakException extends IOException {
	}
	
	public class BusyException extends IOException {
	}
}
