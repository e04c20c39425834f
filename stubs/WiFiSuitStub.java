/*
 * A stand-in for the WiFi suit hardware, which these machines lack: it speaks the suit's
 * UDP protocol on a loopback address so that LTDrawer can find, rename, draw on, upload to
 * and play a suit. It drives no LEDs: the last drawn frame and the uploaded track are kept
 * as files in the working directory (ADDRESS-frame.bin, ADDRESS-track.lbs).
 *
 * Run: java stubs/WiFiSuitStub.java [ADDRESS] [NAME] [RSSI]   (defaults 127.0.0.1, Suit, -60)
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class WiFiSuitStub {
	static final int PORT_REQUESTS = 9997;
	static final int PORT_ADVERTISEMENTS = 9999;
	static final int ID_ACK = 0x80, ID_NAK = 0x81;
	
	private final DatagramSocket socket;
	private final String address;
	private final int rssi;
	private String name;
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private final ByteArrayOutputStream track = new ByteArrayOutputStream();
	private boolean trackStored = false;
	
	WiFiSuitStub(String address, String name, int rssi) throws IOException {
		this.address = address;
		this.name = name;
		this.rssi = rssi;
		this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), PORT_REQUESTS));
	}
	
	public static void main(String[] args) throws Exception {
		String address = args.length > 0 ? args[0] : "127.0.0.1";
		String name = args.length > 1 ? args[1] : "Suit";
		int rssi = args.length > 2 ? Integer.parseInt(args[2]) : -60;
		WiFiSuitStub stub = new WiFiSuitStub(address, name, rssi);
		Thread advertiser = new Thread(stub::advertise);
		advertiser.setDaemon(true);
		advertiser.start();
		System.out.println("suit " + name + " on " + address + ":" + PORT_REQUESTS + ", RSSI " + rssi + " dBm");
		stub.serve();
	}
	
	/** Sends an advertisement (IDX 0xD00D, EP 0, ACK, one byte of RSSI) to the host about once a second. */
	void advertise() {
		byte[] ad = block(0xD00D, 0, ID_ACK, new byte[] {(byte)this.rssi});
		InetSocketAddress host = new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT_ADVERTISEMENTS);
		while(true) {
			try {
				this.socket.send(new DatagramPacket(ad, ad.length, host));
				Thread.sleep(1000);
			} catch(IOException | InterruptedException e) {
				return;
			}
		}
	}
	
	/** Answers each request block with an ACK or a NAK for its IDX and EP. */
	void serve() throws IOException {
		byte[] buf = new byte[6 + 2048];
		while(true) {
			DatagramPacket pkt = new DatagramPacket(buf, buf.length);
			this.socket.receive(pkt);
			int len = pkt.getLength();
			if(len < 6 || len != 6 + u16(buf, 4)) continue;
			int idx = u16(buf, 0), ep = buf[2] & 0xFF, id = buf[3] & 0xFF;
			byte[] payload = Arrays.copyOfRange(buf, 6, len);
			byte[] answer = this.handle(ep, id, payload);
			byte[] resp = answer == null ? block(idx, ep, ID_NAK, new byte[0]) : block(idx, ep, ID_ACK, answer);
			this.socket.send(new DatagramPacket(resp, resp.length, pkt.getSocketAddress()));
		}
	}
	
	/** @return the ACK payload, or null for a NAK. */
	byte[] handle(int ep, int id, byte[] payload) throws IOException {
		if(ep == 2 && id == 0) {
			System.out.println("name? " + this.name);
			return this.name.getBytes();
		}
		if(ep == 3 && id == 0) {
			this.name = new String(payload);
			System.out.println("name -> " + this.name);
			return new byte[0];
		}
		if(ep == 5 && id == 0) {
			System.out.println("track status: " + (this.trackStored ? "stored" : "none"));
			return new byte[] {(byte)(this.trackStored ? 0 : 1)};
		}
		if(ep == 5 && id == 1) {
			System.out.println("play");
			return new byte[0];
		}
		if(ep == 4 && (id == 0 || id == 0xFF) && payload.length >= 4) {
			if(u16(payload, 0) == 0 && u16(payload, 2) == 0) this.frame.reset();
			write(this.frame, payload);
			if(id == 0xFF) {
				Files.write(Path.of(this.address + "-frame.bin"), this.frame.toByteArray());
				System.out.println("frame " + this.frame.size() + " bytes");
			}
			return new byte[0];
		}
		if(ep == 6 && id == 1) {
			this.track.reset();
			return new byte[0];
		}
		if(ep == 6 && id == 2 && payload.length >= 4) {
			write(this.track, payload);
			return new byte[0];
		}
		if(ep == 6 && id == 3) {
			Files.write(Path.of(this.address + "-track.lbs"), this.track.toByteArray());
			this.trackStored = true;
			System.out.println("track " + this.track.size() + " bytes");
			return new byte[0];
		}
		System.out.println("NAK for EP " + ep + " ID " + id);
		return null;
	}
	
	/** Writes a chunk (4-byte little-endian offset, then data) into the buffer at its offset. */
	static void write(ByteArrayOutputStream out, byte[] chunk) {
		int offset = u16(chunk, 0) | (u16(chunk, 2) << 16);
		byte[] data = out.toByteArray();
		byte[] joined = Arrays.copyOf(data, Math.max(data.length, offset + chunk.length - 4));
		System.arraycopy(chunk, 4, joined, offset, chunk.length - 4);
		out.reset();
		out.writeBytes(joined);
	}
	
	static int u16(byte[] b, int at) {
		return (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8);
	}
	
	static byte[] block(int idx, int ep, int id, byte[] payload) {
		byte[] b = new byte[6 + payload.length];
		b[0] = (byte)idx;
		b[1] = (byte)(idx >> 8);
		b[2] = (byte)ep;
		b[3] = (byte)id;
		b[4] = (byte)payload.length;
		b[5] = (byte)(payload.length >> 8);
		System.arraycopy(payload, 0, b, 6, payload.length);
		return b;
	}
}
