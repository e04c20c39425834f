/*
 * Holds an LED frame's width, height and channel width, plus two functions that turn a channel
 * coordinate pair (x, y) into frame x and frame y. Callers pass the same pair to channelXYtoFrameX
 * and channelXYtoFrameY separately to get both frame coordinates.
 */
package com.lb.suit;

import java.util.function.IntBinaryOperator;

public class LEDFrameMetrics extends SuitMetrics {
	public static final int DEFAULT_WIDTH = 16;
	public static final int DEFAULT_HEIGHT = 22;

	private int frameWidth;
	private int frameHeight;
	private int channelWidth;
	
	private IntBinaryOperator chXYtoFrameX;
	private IntBinaryOperator chXYtoFrameY;
	
	/**
	 * All sizes are zero, with the identity mapping.
	 */
	public LEDFrameMetrics() {
		this(0, 0, 0);
	}
	public LEDFrameMetrics(int frameWidth, int frameHeight, int channelWidth) {
		// Identity mapping: the channel pair is used directly as frame coordinates.
		this(frameWidth, frameHeight, channelWidth, (x,y)->x, (x,y)->y);
	}
	public LEDFrameMetrics(int frameWidth, int frameHeight, int channelWidth, IntBinaryOperator chXYtoFrameX, IntBinaryOperator chXYtoFrameY) {
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.channelWidth = channelWidth;
		this.chXYtoFrameX = chXYtoFrameX;
		this.chXYtoFrameY = chXYtoFrameY;
	}
	
	public int getFrameWidth() { return frameWidth; }
	public int getFrameHeight() { return frameHeight; }
	public int getChannelWidth() { return channelWidth; }
	
	public int channelXYtoFrameX(int x, int y) {
		return chXYtoFrameX.applyAsInt(x,y);
	}
	public int channelXYtoFrameY(int x, int y) {
		return chXYtoFrameY.applyAsInt(x,y);
	}
}
