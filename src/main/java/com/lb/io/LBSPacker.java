package com.lb.io;

import com.lb.image.Frame;
import com.lb.suit.LEDFrameMetrics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Packs frames in the suit's channel order, and tracks in the LBS format:
 * "LBS", frame width and height (2 bytes each), frame count (4 bytes), then for each
 * frame its timestamp in ms (4 bytes) and its packed image; numbers are little-endian.
 */
public class LBSPacker {
	private byte[] bytes = new byte[0];
	
	/**
	 * Pack an image in the suit's channel order: for each channel row y, for each
	 * channel x, the R, G and B bytes of the pixel that the metrics map (x, y) to.
	 * @param image the frame image, of the metrics' frame size.
	 * @param metrics the frame metrics.
	 * @return the packed frame, width * height * 3 bytes.
	 */
	public static byte[] packFrame(BufferedImage image, LEDFrameMetrics metrics) {
		int cw = metrics.getChannelWidth();
		int rows = metrics.getFrameWidth() * metrics.getFrameHeight() / cw;
		byte[] packed = new byte[rows * cw * 3];
		int i = 0;
		for(int y = 0; y < rows; y++) {
			for(int x = 0; x < cw; x++) {
				int rgb = image.getRGB(metrics.channelXYtoFrameX(x, y), metrics.channelXYtoFrameY(x, y));
				packed[i++] = (byte)(rgb >> 16);
				packed[i++] = (byte)(rgb >> 8);
				packed[i++] = (byte)rgb;
			}
		}
		return packed;
	}
	
	/**
	 * Pack a track of frames, each with its current image.
	 * @param frames the frames, in order.
	 * @param metrics the frame metrics.
	 */
	public void setLEDTrack(List<? extends Frame> frames, LEDFrameMetrics metrics) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("LBS".getBytes());
		LBSPacker.writeLE(out, metrics.getFrameWidth(), 2);
		LBSPacker.writeLE(out, metrics.getFrameHeight(), 2);
		LBSPacker.writeLE(out, frames.size(), 4);
		for(Frame frame : frames) {
			LBSPacker.writeLE(out, frame.getTimestamp(), 4);
			out.writeBytes(LBSPacker.packFrame(frame.getImage(), metrics));
		}
		this.bytes = out.toByteArray();
	}
	
	public byte[] getBytes() {
		return this.bytes;
	}
	
	private static void writeLE(ByteArrayOutputStream out, long value, int size) {
		for(int i = 0; i < size; i++) {
			out.write((int)(value >> (8 * i)));
		}
	}
}
