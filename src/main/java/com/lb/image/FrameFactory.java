package com.lb.image;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

/** Makes frames: a black one, or one for each image of a GIF. */
public class FrameFactory {
	
	/**
	 * Make a black frame at 0 ms.
	 * @param width the frame width.
	 * @param height the frame height.
	 * @param type the class of the frame, which has a (BufferedImage, long) constructor.
	 * @return the black frame.
	 */
	public static <T extends Frame> T blackFrame(int width, int height, Class<T> type) {
		return FrameFactory.newFrame(type, new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), 0);
	}
	
	/**
	 * Read every image of a GIF, composed as a viewer shows it, each drawn over the one
	 * before at its offset. A frame's timestamp is the sum of the delays of the frames up to it.
	 * @param reader the GIF reader, its input set.
	 * @param type the class of the frames, which has a (BufferedImage, long) constructor.
	 * @return the frames.
	 * @throws IOException when the GIF cannot be read.
	 */
	public static <T extends Frame> List<T> readGIF(ImageReader reader, Class<T> type) throws IOException {
		List<T> frames = new ArrayList<>();
		int count = reader.getNumImages(true);
		BufferedImage canvas = null;
		long timestamp = 0;
		for(int i = 0; i < count; i++) {
			BufferedImage img = reader.read(i);
			IIOMetadataNode root = (IIOMetadataNode)reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
			IIOMetadataNode desc = FrameFactory.child(root, "ImageDescriptor");
			IIOMetadataNode ctrl = FrameFactory.child(root, "GraphicControlExtension");
			int x = desc == null ? 0 : Integer.parseInt(desc.getAttribute("imageLeftPosition"));
			int y = desc == null ? 0 : Integer.parseInt(desc.getAttribute("imageTopPosition"));
			if(canvas == null) {
				int[] size = FrameFactory.screenSize(reader.getStreamMetadata());
				int w = size == null ? x + img.getWidth() : size[0];
				int h = size == null ? y + img.getHeight() : size[1];
				canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			}
			String disposal = ctrl == null ? "none" : ctrl.getAttribute("disposalMethod");
			BufferedImage previous = disposal.equals("restoreToPrevious") ? FrameFactory.copy(canvas) : null;
			Graphics2D g = canvas.createGraphics();
			g.drawImage(img, x, y, null);
			timestamp += ctrl == null ? 0 : 10L * Integer.parseInt(ctrl.getAttribute("delayTime"));
			frames.add(FrameFactory.newFrame(type, canvas, timestamp));
			if(disposal.equals("restoreToBackgroundColor")) {
				g.setComposite(AlphaComposite.Clear);
				g.fillRect(x, y, img.getWidth(), img.getHeight());
			} else if(previous != null) {
				canvas = previous;
			}
			g.dispose();
		}
		return frames;
	}
	
	private static int[] screenSize(IIOMetadata streamMetadata) {
		if(streamMetadata == null) return null;
		IIOMetadataNode lsd = FrameFactory.child((IIOMetadataNode)streamMetadata.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
		if(lsd == null) return null;
		return new int[] {Integer.parseInt(lsd.getAttribute("logicalScreenWidth")), Integer.parseInt(lsd.getAttribute("logicalScreenHeight"))};
	}
	
	private static IIOMetadataNode child(IIOMetadataNode node, String name) {
		for(int i = 0; i < node.getLength(); i++) {
			if(node.item(i).getNodeName().equals(name)) return (IIOMetadataNode)node.item(i);
		}
		return null;
	}
	
	private static BufferedImage copy(BufferedImage src) {
		BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
		src.copyData(dst.getRaster());
		return dst;
	}
	
	private static <T extends Frame> T newFrame(Class<T> type, BufferedImage image, long timestamp) {
		try {
			return type.getConstructor(BufferedImage.class, long.class).newInstance(image, timestamp);
		} catch(ReflectiveOperationException e) {
			throw new IllegalArgumentException(type + " has no (BufferedImage, long) constructor", e);
		}
	}
}
