package com.lb.beans;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A string property whose value is set by another party, such as a suit, and
 * not by its writers: {@link #set(String)} only asks for a value, which goes into
 * {@link #pendingProperty()}; {@link #commit(String)} makes a value the property's own.
 */
public class AsyncStringProperty extends SimpleStringProperty {
	private final StringProperty pending = new SimpleStringProperty();
	
	public AsyncStringProperty(String initialValue) {
		super(initialValue);
	}
	
	/**
	 * The value asked for by the last {@link #set(String)}.
	 * @return the pending value property.
	 */
	public StringProperty pendingProperty() {
		return this.pending;
	}
	
	/**
	 * Ask for a new value: it becomes the pending value, not this property's.
	 * @param value the value asked for.
	 */
	@Override
	public void set(String value) {
		this.pending.set(value);
	}
	
	/**
	 * Make a value this property's own, on the JavaFX application thread, where its listeners
	 * are told; from another thread, wait until it is done.
	 * @param value the committed value.
	 */
	public void commit(String value) {
		if(Platform.isFxApplicationThread()) {
			super.set(value);
			return;
		}
		CountDownLatch latch = new CountDownLatch(1);
		Platform.runLater(() -> {
			super.set(value);
			latch.countDown();
		});
		try {
			latch.await();
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
