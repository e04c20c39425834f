/*
 * Checks that readGIF turns in-memory GIFs into frames with summed timestamps and composed pixels,
 * and that a MutableFrame recomputes its image as mutations are added, invalidated and removed.
 * One GIF comes from a third-party encoder and the other from the ImageIO writer with hand-set
 * metadata; both are decoded through read.
 */
package com.lb.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import javafx.beans.InvalidationListener;
import org.junit.Test;

public class FrameFactoryTest {
	
	/**
	 * Solid TYPE_INT_RGB image, so every pixel except the ones changed on purpose has one known
	 * colour.
	 */
	private static BufferedImage filled(int w, int h, Color c) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}
	
	/**
	 * Uses the first ImageIO reader for the GIF suffix. MutableFrame works as the frame type
	 * because it has the (BufferedImage, long) constructor that readGIF calls reflectively.
	 */
	private static List<MutableFrame> read(byte[] gif) throws Exception {
		ImageReader ir = ImageIO.getImageReadersBySuffix("GIF").next();
		ir.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(gif)));
		return FrameFactory.readGIF(ir, MutableFrame.class);
	}
	
	@Test
	public void gifSavedAsTheTimelineSavesItReadsBackWithItsTimestampsAndPixels() throws Exception {
		long[] timestamps = {0, 100, 350};
		Color[] colors = {Color.RED, Color.GREEN, Color.BLUE};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.start(out);
		long t = 0;
		for(int i = 0; i < 3; i++) {
			BufferedImage img = filled(16, 22, colors[i]);
			// One white pixel per frame checks that a single odd pixel survives encoding and
			// composition at its place.
			img.setRGB(3, 5, 0xFFFFFF);
			// Delays are the gaps of 0, 100 and 250 ms. The GIF keeps delays in hundredths of a
			// second, and readGIF multiplies them by 10 and adds each frame's own delay before
			// stamping it, so the timestamps come back as 0, 100 and 350.
			encoder.setDelay((int)(timestamps[i] - t));
			encoder.addFrame(img);
			t = timestamps[i];
		}
		encoder.finish();
		
		List<MutableFrame> frames = read(out.toByteArray());
		assertEquals(3, frames.size());
		for(int i = 0; i < 3; i++) {
			assertEquals(timestamps[i], frames.get(i).getTimestamp());
			// The canvas is ARGB, so TYPE_INT_RGB here shows that each frame went through Frame's
			// conversion, which also gives each frame its own copy of the shared canvas.
			assertEquals(BufferedImage.TYPE_INT_RGB, frames.get(i).getImage().getType());
			assertEquals(colors[i].getRGB() & 0xFFFFFF, frames.get(i).getImage().getRGB(10, 10) & 0xFFFFFF);
			assertEquals(0xFFFFFF, frames.get(i).getImage().getRGB(3, 5) & 0xFFFFFF);
		}
	}
	
	@Test
	public void smallerFramesAreDrawnAtTheirOffsetOverThePreviousOneAsTheirDisposalSays() throws Exception {
		ImageWriter writer = ImageIO.getImageWritersBySuffix("gif").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try(ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.prepareWriteSequence(null);
			// Each row is the left offset, top offset, disposal method and delay in hundredths: a
			// full red 16x22 frame, then blue and green 4x4 patches at (2,3) and (8,9).
			String[][] frames = {{"0", "0", "none", "20"}, {"2", "3", "restoreToBackgroundColor", "30"}, {"8", "9", "none", "5"}};
			BufferedImage[] images = {filled(16, 22, Color.RED), filled(4, 4, Color.BLUE), filled(4, 4, Color.GREEN)};
			for(int i = 0; i < 3; i++) {
				IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(images[i]), null);
				IIOMetadataNode root = (IIOMetadataNode)meta.getAsTree("javax_imageio_gif_image_1.0");
				IIOMetadataNode desc = (IIOMetadataNode)root.getElementsByTagName("ImageDescriptor").item(0);
				desc.setAttribute("imageLeftPosition", frames[i][0]);
				desc.setAttribute("imageTopPosition", frames[i][1]);
				IIOMetadataNode ctrl = (IIOMetadataNode)root.getElementsByTagName("GraphicControlExtension").item(0);
				ctrl.setAttribute("disposalMethod", frames[i][2]);
				ctrl.setAttribute("delayTime", frames[i][3]);
				meta.setFromTree("javax_imageio_gif_image_1.0", root);
				writer.writeToSequence(new IIOImage(images[i], null, meta), null);
			}
			writer.endWriteSequence();
		}
		
		List<MutableFrame> frames = read(out.toByteArray());
		// The delays 20, 30 and 5 give the running sums 200, 500 and 550 ms.
		assertEquals(List.of(200L, 500L, 550L), List.of(frames.get(0).getTimestamp(), frames.get(1).getTimestamp(), frames.get(2).getTimestamp()));
		BufferedImage second = frames.get(1).getImage(), third = frames.get(2).getImage();
		// The third frame keeps the full 16x22 canvas, although its own image is only 4x4.
		assertEquals(16, third.getWidth());
		assertEquals(22, third.getHeight());
		assertEquals(0x0000FF, second.getRGB(2, 3) & 0xFFFFFF);
		// (6,3) lies right of the blue patch, which spans x 2 to 5, so the red first frame shows
		// there.
		assertEquals(0xFF0000, second.getRGB(6, 3) & 0xFFFFFF);
		// Disposal runs after the second frame is stored, so that frame still shows blue. The
		// cleared, transparent area reaches the third frame and turns black when drawn into the
		// zeroed RGB copy.
		assertEquals("restored to the background", 0x000000, third.getRGB(2, 3) & 0xFFFFFF);
		assertEquals(0x00FF00, third.getRGB(8, 9) & 0xFFFFFF);
		assertEquals(0xFF0000, third.getRGB(0, 0) & 0xFFFFFF);
	}
	
	/** A mutation that inverts the image, or leaves it as it is while off. */
	private static class Invert implements MutableFrame.Mutation {
		final List<InvalidationListener> listeners = new ArrayList<>();
		boolean on = true;
		
		public BufferedImage apply(BufferedImage src) {
			BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
			for(int x = 0; x < src.getWidth(); x++)
				for(int y = 0; y < src.getHeight(); y++)
					dst.setRGB(x, y, this.on ? ~src.getRGB(x, y) : src.getRGB(x, y));
			return dst;
		}
		public void addListener(InvalidationListener l) { this.listeners.add(l); }
		public void removeListener(InvalidationListener l) { this.listeners.remove(l); }
	}
	
	@Test
	public void mutationsApplyToTheImageUntilRemoved() {
		MutableFrame frame = FrameFactory.blackFrame(16, 22, MutableFrame.class);
		List<BufferedImage> fired = new ArrayList<>();
		frame.imageProperty().addListener((obs, oldImage, newImage) -> fired.add(newImage));
		Invert invert = new Invert();
		
		frame.mutationsProperty().add(invert);
		// Adding fires the list listener, which registers on the mutation and runs update once.
		assertEquals(1, fired.size());
		assertEquals(0xFFFFFF, frame.getImage().getRGB(0, 0) & 0xFFFFFF);
		
		invert.on = false;
		// Fires the invalidation by hand. update applies the mutation again, and because apply
		// returns a new image each time, the property reports a change again.
		invert.listeners.forEach(l -> l.invalidated(invert));
		assertEquals(2, fired.size());
		assertEquals(0, frame.getImage().getRGB(0, 0) & 0xFFFFFF);
		
		// Switched back on so that the image would differ from the original if the removed
		// mutation were still applied.
		invert.on = true;
		frame.mutationsProperty().remove(invert);
		// With the list empty, update sets the original image object itself.
		assertSame(frame.getOriginalImage(), frame.getImage());
		assertEquals("the frame stops listening to a removed mutation", 0, invert.listeners.size());
	}
}
