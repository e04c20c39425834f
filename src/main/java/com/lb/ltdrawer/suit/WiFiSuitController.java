/*
 * Binds one suit model to its row in the suit list. The IP label follows the model, and the RSSI
 * label and its signal icon are redrawn on each RSSI change. The name field shows the model's name
 * and pushes edits back to it. initialize runs during FXML loading and must come before unbind,
 * since unbind removes the listeners created there.
 */
package com.lb.ltdrawer.suit;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;

/** The controller for a single suit entry in the suit list. */
public class WiFiSuitController {
	@FXML private TextField fieldName;
	@FXML private Label labelIP;
	@FXML private Label labelRSSI;
	@FXML private GridPane topNode;
	private StringProperty rawRSSI;
	protected WiFiSuitModel model;
	private Image signal_low, signal_medium, signal_high;
	private ChangeListener<Number> RSSIListener;
	private ChangeListener<String> nameListener;
	
	public WiFiSuitController(WiFiSuitModel suit) {
		this.model = suit;
		this.rawRSSI = new SimpleStringProperty();
	}
	
	public Node getRootNode() {
		return this.topNode;
	}
	
	/**
	 * Get the associated suit model.
	 * @return the {@link WiFiSuitModel} of this controller.
	 */
	public WiFiSuitModel getModel() {
		return this.model;
	}
	
	@FXML
	private void initialize() {
		this.signal_low = new Image("signal_low.png");
		this.signal_medium = new Image("signal_medium.png");
		this.signal_high = new Image("signal_high.png");
		this.labelIP.textProperty().bind(this.model.IPProperty());
		// Sets the text once from the current value, because the listener below only fires on
		// later changes.
		this.labelRSSI.setText(this.model.RSSIProperty().get() + " dB");
		this.RSSIListener = (val, oldVal, newVal) -> {
			// The width is read before the new text is set and then restored as the preferred
			// width, so the label keeps its size when the number of digits changes.
			double label_width = this.labelRSSI.getWidth();
			this.labelRSSI.setText(newVal + " dB");
			// Thresholds in dB: above -70 is high, above -80 is medium, and anything else is low.
			// For example, -75 fails the first test and passes the second, so it shows the medium
			// icon.
			if(newVal.intValue() > -70) ((ImageView)this.labelRSSI.getGraphic()).setImage(signal_high);
			else if(newVal.intValue() > -80) ((ImageView)this.labelRSSI.getGraphic()).setImage(signal_medium);
			else ((ImageView)this.labelRSSI.getGraphic()).setImage(signal_low);
			this.labelRSSI.setPrefWidth(label_width);
		};
		this.model.RSSIProperty().addListener(this.RSSIListener);
		// Losing focus commits only when the field is visible and its text differs from the
		// model's name. The field then stays disabled until the name listener receives the new
		// value and re-enables it.
		this.fieldName.focusedProperty().addListener((val, oldVal, newVal) -> {
			if(newVal == false && this.fieldName.isVisible() && this.model.nameProperty().get().equals(this.fieldName.getText()) == false) {
				this.fieldName.setDisable(true);
				this.model.nameProperty().set(this.fieldName.getText());
			}
		});
		this.fieldName.setOnKeyReleased((KeyEvent e) -> {
			if(e.getCode() == KeyCode.ENTER && this.model.nameProperty().get().equals(this.fieldName.getText()) == false) {
				this.fieldName.setDisable(true);
				this.model.nameProperty().set(this.fieldName.getText());
			}
		});
		// Stays disabled until the model reports a name, so nothing can be typed before the first
		// value arrives.
		this.fieldName.setDisable(true);
		this.nameListener = (val, oldVal, newVal) -> {
			this.fieldName.setText(newVal);
			this.fieldName.setDisable(false);
		};
		this.model.nameProperty().addListener(this.nameListener);
	}
	
	public void unbind() {
		this.labelIP.textProperty().unbind();
		this.labelRSSI.textProperty().unbind();
		Bindings.unbindBidirectional(this.rawRSSI, this.model.RSSIProperty());
		this.model.RSSIProperty().removeListener(this.RSSIListener);
		this.model.nameProperty().removeListener(this.nameListener);
	}
	
	public Parent getTopNode() {
		return this.topNode;
	}
}
