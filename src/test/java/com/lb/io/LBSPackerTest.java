/*
 * Checks packFrame's channel order for the two resolutions the metrics factory accepts, that other
 * sizes get no metrics, and the byte layout of a packed track. Each test image encodes its own
 * coordinates in its colour, so every packed pixel names the frame pixel it came from.
 */
package com.lb.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lb.image.MutableFrame;
import com.lb.suit.LEDFrameMetrics;
import com.lb.suit.LEDFrameMetricsFactory;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import javafx.beans.InvalidationListener;
import org.junit.Test;

public class LBSPackerTest {
	/**
	 * The frame column that each channel x reads in a 16x22 frame, as the first test asserts.
	 */
	private static final int[] ROW_SHUFFLE = {11, 4, 12, 8, 0, 9, 1, 10, 2, 3, 5, 13, 6, 7, 15, 14};
	
	/** An image whose pixel (x, y) has the colour (x, y, 0x40). */
	private static BufferedImage coordinates(int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for(int x = 0; x < w; x++)
			for(int y = 0; y < h; y++)
				img.setRGB(x, y, (x << 16) | (y << 8) | 0x40);
		return img;
	}
	
	private static void assertPixel(byte[] packed, int channelX, int channelY, int frameX, int frameY) {
		// The index assumes 16 channels per row at both resolutions. The three bytes are R, G and
		// B, that is, frame x, frame y and 0x40.
		int i = (channelY * 16 + channelX) * 3;
		assertArrayEquals("channel " + channelX + "," + channelY, new byte[] {(byte)frameX, (byte)frameY, 0x40}, Arrays.copyOfRange(packed, i, i + 3));
	}
	
	@Test
	public void suitFramePacksInChannelOrderWithShuffledRowsAndFlippedY() {
		LEDFrameMetrics metrics = LEDFrameMetricsFactory.forResolution(16, 22);
		byte[] packed = LBSPacker.packFrame(coordinates(16, 22), metrics);
		assertEquals(1056, packed.length);
		for(int y = 0; y < 22; y++)
			for(int x = 0; x < 16; x++)
				assertPixel(packed, x, y, ROW_SHUFFLE[x], 21 - y);
	}
	
	@Test
	public void largeFramePacksSnakingThroughThreeRowsPerChannel() {
		byte[] packed = LBSPacker.packFrame(coordinates(36, 48), LEDFrameMetricsFactory.forResolution(36, 48));
		// 36 * 48 * 3 = 5184 bytes, which is 108 channel rows of 16.
		assertEquals(5184, packed.length);
		// The pairs pin the ends of runs: channel 0 goes from (35,35) to (0,35) over rows 0 to 35,
		// channel 1 from (0,13) to (35,13) over rows 36 to 71, and channel 15 from (35,42) to
		// (0,42) over rows 72 to 107.
		assertPixel(packed, 0, 0, 35, 35);
		assertPixel(packed, 0, 35, 0, 35);
		assertPixel(packed, 1, 36, 0, 13);
		assertPixel(packed, 1, 71, 35, 13);
		assertPixel(packed, 15, 72, 35, 42);
		assertPixel(packed, 15, 107, 0, 42);
	}
	
	@Test
	public void otherSizesHaveNoMetrics() {
		assertNull(LEDFrameMetricsFactory.forResolution(22, 16));
		assertNull(LEDFrameMetricsFactory.forResolution(36, 47));
	}
	
	@Test
	public void trackHasHeaderThenTimestampAndMutatedImageOfEachFrame() {
		MutableFrame first = new MutableFrame(coordinates(16, 22), 0);
		MutableFrame second = new MutableFrame(coordinates(16, 22), 250);
		BufferedImage white = new BufferedImage(16, 22, BufferedImage.TYPE_INT_RGB);
		white.getGraphics().fillRect(0, 0, 16, 22);
		// The mutation returns white and never invalidates, so the track must carry the mutated
		// image and not the original.
		second.mutationsProperty().add(new MutableFrame.Mutation() {
			public BufferedImage apply(BufferedImage src) { return white; }
			public void addListener(InvalidationListener l) {}
			public void removeListener(InvalidationListener l) {}
		});
		LEDFrameMetrics metrics = LEDFrameMetricsFactory.forResolution(16, 22);
		LBSPacker pkg = new LBSPacker();
		pkg.setLEDTrack(List.of(first, second), metrics);
		byte[] track = pkg.getBytes();
		
		// 11 header bytes ("LBS", 2 + 2 for the size, 4 for the count), then a 4-byte timestamp
		// and 1056 packed bytes per frame.
		assertEquals(11 + 2 * (4 + 1056), track.length);
		// Bytes 11 to 14 are the first frame's timestamp, 0.
		assertArrayEquals(new byte[] {'L', 'B', 'S', 16, 0, 22, 0, 2, 0, 0, 0, 0, 0, 0, 0}, Arrays.copyOfRange(track, 0, 15));
		assertArrayEquals(LBSPacker.packFrame(first.getImage(), metrics), Arrays.copyOfRange(track, 15, 1071));
		assertArrayEquals(new byte[] {(byte)250, 0, 0, 0}, Arrays.copyOfRange(track, 1071, 1075));
		assertArrayEquals(LBSPacker.packFrame(white, metrics), Arrays.copyOfRange(track, 1075, track.length));
	}
}
