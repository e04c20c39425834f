/*
 * A JavaFX controller that shows one timeline frame as a thumbnail with its timestamp label. The
 * constructor stores the frame before FXML injection. initialize then scales the frame's image to
 * the size of the image already in the ImageView, and keeps the label in step with the frame's
 * timestamp.
 */
package com.lb.ltdrawer.timeline;

import com.lb.image.Frame;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

public class FrameController {
	@FXML
	private Parent rootNode;
	@FXML
	private ImageView imageView;
	@FXML
	private Label timestampLabel;
	private Frame frame;
	private LongProperty dtProperty = new SimpleLongProperty(0);
	
	public FrameController(Frame frame, long dt) {
		this.frame = frame;
		dtProperty.set(dt);
	}
	
	@FXML
	public void initialize() {
		// The event source is the node the handler is registered on, so a click anywhere in the
		// root gives the root keyboard focus.
		rootNode.setOnMouseClicked((e) -> {
			((Node)e.getSource()).requestFocus();
		});
		
		// The FXML must give imageView an initial image, because that image's width and height set
		// the thumbnail size.
		BufferedImage scaled = pixelScale(frame.getImage(), (int)imageView.getImage().getWidth(), (int)imageView.getImage().getHeight());
		imageView.setImage(SwingFXUtils.toFXImage(scaled, null));
		
		timestampLabel.setText(formatTimestamp(frame.getTimestamp()) + " ms");
		// A listener rewrites the label whenever the frame's timestamp changes.
		frame.timestampProperty().addListener((observable, oldValue, newValue) -> {
			timestampLabel.setText(formatTimestamp(frame.getTimestamp()) + " ms");
		});
	}
	
	public Frame getFrame() {
		return frame;
	}
	
	/**
	 * Inserts a point before the last three digits, so 12345 becomes "12.345"; values of three or
	 * fewer digits, such as 250, are left unchanged.
	 */
	private String formatTimestamp(long timestamp) {
		String s = String.valueOf(timestamp);
		if(s.length() > 3) {
			s = s.substring(0, s.length() - 3)+"."+s.substring(s.length() - 3, s.length());
		}
		return s;
	}
	
	/**
	 * Nearest-neighbour interpolation keeps enlarged pixels as sharp blocks instead of blurring
	 * them.
	 */
	private BufferedImage pixelScale(BufferedImage src, int w, int h) {
	    BufferedImage img = new BufferedImage(w, h, src.getType());
	    Graphics2D g = img.createGraphics();
	    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	    g.drawImage(src, 0, 0, w, h, 0, 0, src.getWidth(), src.getHeight(), null);
	    g.dispose();
	    return img;
	}
}
