package com.lb.beans;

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
	private volatile String committed;
	
	public AsyncStringProperty(String initialValue) {
		super(initialValue);
		this.committed = initialValue;
	}
	
	/**
	 * The value asked for by the last {@link #set(String)}.
	 * @return the pending value property.
	 */
	public StringProperty pendingProperty() {
		return this.pending;
	}
	
	/**
	 * Get the committed value.
	 * @return the value last committed.
	 */
	@Override
	public String get() {
		return this.committed;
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
	 * Make a value this property's own and tell the listeners on the JavaFX application thread.
	 * @param value the committed value.
	 */
	public void commit(String value) {
		this.committed = value;
		if(Platform.isFxApplicationThread()) {
			this.fireValueChangedEvent();
		} else {
			Platform.runLater(this::fireValueChangedEvent);
		}
	}
}
