/*
 * Builds metrics with 16 channels for two fixed resolutions and returns null for any other size.
 */
package com.lb.suit;

import java.util.function.IntBinaryOperator;

public class LEDFrameMetricsFactory {
	
	public static LEDFrameMetrics forResolution(int frameWidth, int frameHeight) {
		int[] row_shuffle = new int[] {11,4,12,8, 0,9,1,10, 2,3,5,13, 6,7,15,14};
		if (frameWidth==LEDFrameMetrics.DEFAULT_WIDTH && frameHeight==LEDFrameMetrics.DEFAULT_HEIGHT) {
			// Channel x picks the frame column through row_shuffle, and y is flipped, so y=0 lands
			// on row 21.
			return new LEDFrameMetrics(LEDFrameMetrics.DEFAULT_WIDTH, LEDFrameMetrics.DEFAULT_HEIGHT, 16, (x,y)->row_shuffle[x], (x,y)->LEDFrameMetrics.DEFAULT_HEIGHT-y-1);
		}
		if (frameWidth==36 && frameHeight==48) {// each channel snakes through three rows of 36, alternating direction
			IntBinaryOperator chXYtoFrameX = (x,y)->{
				if (y<36)
					return 36-1-y;
				if (y<72)
					return y-36;
				return 3*36-1-y;
			};
			// With y=80, x is 27 and the row is row_shuffle[x]*3, so 16 channels cover 48 rows.
			IntBinaryOperator chXYtoFrameY = (x,y)->row_shuffle[x]*3+2-y/36;
			return new LEDFrameMetrics(frameWidth, frameHeight, 16, chXYtoFrameX, chXYtoFrameY);
		}
		return null;
	}
}
