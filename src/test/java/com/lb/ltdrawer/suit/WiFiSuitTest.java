package com.lb.ltdrawer.suit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lb.TestSupport;
import com.lb.image.MutableFrame;
import com.lb.io.LBSPacker;
import com.lb.suit.LEDFrameMetricsFactory;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The suit's protocol against the stand-in of stubs/. */
public class WiFiSuitTest {
	private static TestSupport.Suit stub;
	private static WiFiSuitModel suit;
	
	@BeforeClass
	public static void start() throws Exception {
		TestSupport.startFx();
		stub = new TestSupport.Suit("127.0.0.6", "Suit", -75);
		suit = new WiFiSuitModel(InetAddress.getByName("127.0.0.6"));
		// Setup finishes only once the model has read the stub's name.
		TestSupport.await("the name to be read", 10000, () -> "Suit".equals(suit.nameProperty().get()));
	}
	
	@AfterClass
	public static void stop() throws Exception {
		suit.disconnect();
		stub.close();
	}
	
	private static BufferedImage noise(int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for(int x = 0; x < w; x++)
			for(int y = 0; y < h; y++)
				img.setRGB(x, y, (x * 7919 + y * 104729) * 31);
		return img;
	}
	
	@Test
	public void drawTaskDeliversThePackedFrameInChunks() throws Exception {
		BufferedImage img = noise(36, 48);
		// run() executes the task on the test thread, so the file can be checked right after it.
		suit.new DrawTask(img).run();
		assertArrayEquals(LBSPacker.packFrame(img, LEDFrameMetricsFactory.forResolution(36, 48)), stub.file("-frame.bin"));
	}
	
	@Test
	public void uploadTaskDeliversTheTrackAndCheckTrackReportsIt() throws Exception {
		// Expects that no track is stored on the stub yet.
		assertFalse(suit.checkTrack());
		LBSPacker pkg = new LBSPacker();
		pkg.setLEDTrack(List.of(new MutableFrame(noise(16, 22), 0), new MutableFrame(noise(16, 22), 40)), LEDFrameMetricsFactory.forResolution(16, 22));
		WiFiSuitModel.UploadTask task = suit.new UploadTask(pkg.getBytes());
		task.run();
		task.get();
		assertArrayEquals(pkg.getBytes(), stub.file("-track.lbs"));
		assertTrue(suit.checkTrack());
	}
	
	@Test
	public void theScannerGoesOnAfterASocketError() throws Exception {
		// Drops the shared broadcast socket, so the new list model has to bind the broadcast port
		// itself.
		if(WiFiSuit.socketUDPBcast != null)
			WiFiSuit.socketUDPBcast.close();
		WiFiSuit.socketUDPBcast = null;
		WiFiSuitListModel model = new WiFiSuitListModel();
		// Holding the port makes the model's first bind fail. The try releases the port after 500
		// ms, and the scanner must still find the suit afterwards.
		try(DatagramSocket taken = new DatagramSocket(WiFiSuit.PORT_UDP_BCAST)) {
			model.launchTasks();
			Thread.sleep(500);
		}
		TestSupport.await("the suit found once the port is free", 15000, () -> model.suitListProperty().stream().anyMatch(m -> m.getIP().equals(suit.getIP())));
		model.suitListProperty().forEach(WiFiSuitModel::disconnect);
	}
	
	@Test
	public void nakAndAnswersForAnotherEndpointMakeSendThrow() throws Exception {
		// The stub answers an RSSI request without a payload with a NAK, which send reports as
		// NakException.
		assertThrows(WiFiSuit.NakException.class, () -> suit.send(new RequestBlock(WiFiSuit.RB_EP_RSSI, 0), null));
		try(DatagramSocket peer = new DatagramSocket(new InetSocketAddress("127.0.0.7", WiFiSuit.PORT_UDP))) {
			Thread answer = new Thread(() -> {
				try {
					DatagramPacket pkt = new DatagramPacket(new byte[64], 64);
					peer.receive(pkt);
					byte[] resp = Arrays.copyOf(pkt.getData(), 6);
					resp[2]++;
					resp[3] = (byte)0x80;
					resp[4] = resp[5] = 0;
					peer.send(new DatagramPacket(resp, 6, pkt.getSocketAddress()));
				} catch(IOException e) {
				}
			});
			answer.start();
			WiFiSuit other = new WiFiSuit(InetAddress.getByName("127.0.0.7"));
			IOException e = assertThrows(IOException.class, () -> other.readName());
			// readName must fail with an IOException whose message contains "Invalid packet".
			assertTrue(e.getMessage(), e.getMessage().contains("Invalid packet"));
		}
	}
}
