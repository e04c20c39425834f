package com.lb.image;

import com.lb.beans.ObservableArrayList;

import java.awt.image.BufferedImage;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/**
 * A frame whose image is its original image with a list of mutations applied in order.
 * The image is computed again whenever the list changes or one of its mutations is invalidated.
 */
public class MutableFrame extends Frame {
	/** A change of an image; it is invalidated when its effect changes. */
	public interface Mutation extends Observable {
		BufferedImage apply(BufferedImage src);
	}
	
	private BufferedImage originalImage;
	private ObservableArrayList<Mutation> mutations = new ObservableArrayList<>();
	private InvalidationListener mutationListener = (observable) -> this.update();
	
	public MutableFrame(BufferedImage image, long timestamp) {
		super(image, timestamp);
		this.originalImage = this.getImage();
		this.mutations.addListener((ListChangeListener.Change<? extends Mutation> c) -> {
			while(c.next()) {
				c.getRemoved().forEach(m -> m.removeListener(this.mutationListener));
				c.getAddedSubList().forEach(m -> m.addListener(this.mutationListener));
			}
			this.update();
		});
	}
	
	/**
	 * Get the image as loaded, without the mutations.
	 * @return the original image.
	 */
	public BufferedImage getOriginalImage() {
		return this.originalImage;
	}
	
	public ObservableList<Mutation> mutationsProperty() {
		return this.mutations;
	}
	
	private void update() {
		BufferedImage img = this.originalImage;
		for(Mutation m : this.mutations) {
			img = m.apply(img);
		}
		this.setImage(img);
	}
}
