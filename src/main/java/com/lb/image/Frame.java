package com.lb.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleLongProperty;

/**
 * An image shown at a timestamp (in ms) of a track.
 * The image is kept as {@link BufferedImage#TYPE_INT_RGB}.
 */
public class Frame {
	private ReadOnlyObjectWrapper<BufferedImage> image;
	private LongProperty timestamp;
	
	/**
	 * @param image the image, copied when it is not of TYPE_INT_RGB.
	 * @param timestamp the timestamp in ms.
	 */
	public Frame(BufferedImage image, long timestamp) {
		this.image = new ReadOnlyObjectWrapper<>(Frame.toRGB(image));
		this.timestamp = new SimpleLongProperty(timestamp);
	}
	
	public BufferedImage getImage() {
		return this.image.get();
	}
	
	public ReadOnlyObjectProperty<BufferedImage> imageProperty() {
		return this.image.getReadOnlyProperty();
	}
	
	protected void setImage(BufferedImage image) {
		this.image.set(image);
	}
	
	public long getTimestamp() {
		return this.timestamp.get();
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp.set(timestamp);
	}
	
	public LongProperty timestampProperty() {
		return this.timestamp;
	}
	
	/**
	 * Copy an image into a {@link BufferedImage#TYPE_INT_RGB} one, unless it is of that type already.
	 * @param src the image.
	 * @return the RGB image.
	 */
	static BufferedImage toRGB(BufferedImage src) {
		if(src.getType() == BufferedImage.TYPE_INT_RGB) return src;
		BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return rgb;
	}
}
