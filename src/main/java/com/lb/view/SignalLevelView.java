/*
 * Shows one of three signal images picked from the RSSI while connected, and no image when not;
 * both property listeners redo the choice on every change.
 */
package com.lb.view;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/** Shows the signal level of a connected suit: high above -70 dBm, medium above -80, low below. */
public class SignalLevelView extends ImageView {
	private BooleanProperty connected = new SimpleBooleanProperty(false);
	private IntegerProperty RSSI = new SimpleIntegerProperty(-100);
	private Image signal_low, signal_medium, signal_high;
	
	public SignalLevelView() {
		this.signal_low = new Image("signal_low.png");
		this.signal_medium = new Image("signal_medium.png");
		this.signal_high = new Image("signal_high.png");
		this.connected.addListener((val, oldVal, newVal) -> this.update());
		this.RSSI.addListener((val, oldVal, newVal) -> this.update());
	}
	
	public BooleanProperty connectedProperty() {
		return this.connected;
	}
	
	public IntegerProperty RSSIProperty() {
		return this.RSSI;
	}
	
	private void update() {
		// For example, -65 shows high, exactly -70 shows medium and exactly -80 shows low, since
		// both tests are strict; before any change the view is empty.
		if(!this.connected.get()) this.setImage(null);
		else if(this.RSSI.get() > -70) this.setImage(this.signal_high);
		else if(this.RSSI.get() > -80) this.setImage(this.signal_medium);
		else this.setImage(this.signal_low);
	}
}
