/*
 * Shows one entry of a color mapping: an original color as a swatch and an "r:g:b" label, and a
 * mapped color as a swatch plus three editable 0–255 channel fields. Callers set both colors
 * through the exposed properties. Listeners push property changes into the controls, and edits in
 * the fields are written back into mappedColor when committed. The editable flag turns the three
 * fields on or off.
 */
package com.lb.ltdrawer.toolbox;

import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class MapColorItemController {

	@FXML private Rectangle origColorRectangle;
	@FXML private Label origColorLabel;

	@FXML private Rectangle mappedColorRectangle;
	@FXML private TextField mappedRTextField;
	@FXML private TextField mappedGTextField;
	@FXML private TextField mappedBTextField;
	
	/**
	 * Colors are packed 24-bit RGB ints with red in bits 16–23. Property listeners fire only on a
	 * change, so this default white is not shown until a different value is set.
	 */
	private IntegerProperty originalColor = new SimpleIntegerProperty(0xFFFFFF);
	private IntegerProperty mappedColor = new SimpleIntegerProperty(0xFFFFFF);
	private BooleanProperty editable = new SimpleBooleanProperty(true);
	
	@FXML
	public void initialize() {
		// Splits the packed value into channels; for example 0x12AB34 gives r=18, g=171, b=52 and
		// the label "18:171:52".
		originalColor.addListener((observable, oldValue, newValue) -> {
			int r = (newValue.intValue()>>16);
			int g = ((newValue.intValue()>>8) & 0xFF);
			int b = (newValue.intValue() & 0xFF);
			origColorLabel.setText(String.format("%d:%d:%d", r,g,b));
			origColorRectangle.setFill(Color.rgb(r,g,b));
		});
		ChangeListener<? super Number> mappedColorListener = (observable, oldValue, newValue) -> {
			int r = (newValue.intValue()>>16);
			int g = ((newValue.intValue()>>8) & 0xFF);
			int b = (newValue.intValue() & 0xFF);
			mappedRTextField.setText(""+r);
			mappedGTextField.setText(""+g);
			mappedBTextField.setText(""+b);
			mappedColorRectangle.setFill(Color.rgb(r,g,b));
		};
		mappedColor.addListener(mappedColorListener);
		// Rebuilds mappedColor from the three fields. The listener is removed during the write so
		// the fields are not rewritten from the value just parsed. If any field fails to parse,
		// mappedColor keeps its old value.
		Consumer<Void> onMappingChanged = v->{
			mappedColor.removeListener(mappedColorListener);
			try {
				int r = Integer.parseInt(mappedRTextField.getText());
				int g = Integer.parseInt(mappedGTextField.getText());
				int b = Integer.parseInt(mappedBTextField.getText());
				mappedColor.setValue((r<<16)|(g<<8)|b);
				mappedColorRectangle.setFill(Color.rgb(r,g,b));
			} catch (NumberFormatException e) {}
			mappedColor.addListener(mappedColorListener);
		};
		// Enter in any field commits all three channels.
		mappedRTextField.setOnAction(e->onMappingChanged.accept(null));
		mappedGTextField.setOnAction(e->onMappingChanged.accept(null));
		mappedBTextField.setOnAction(e->onMappingChanged.accept(null));
		// Losing focus also commits, so tabbing or clicking away applies an edit without Enter.
		mappedRTextField.focusedProperty().addListener( (observable, oldValue, newValue) -> { if (!newValue) onMappingChanged.accept(null); } );
		mappedGTextField.focusedProperty().addListener( (observable, oldValue, newValue) -> { if (!newValue) onMappingChanged.accept(null); } );
		mappedBTextField.focusedProperty().addListener( (observable, oldValue, newValue) -> { if (!newValue) onMappingChanged.accept(null); } );
		
		// Vetoes any edit whose resulting text is not an integer from 0 to 255. Typing "256" is
		// dropped, and so is deleting the last digit, since an empty string fails to parse.
		mappedRTextField.setTextFormatter(new TextFormatter<String>(c -> {
			try {
				int v = Integer.parseInt(c.getControlNewText());
				if (v < 0 || v > 0xFF)
					return null;
				return c;
			} catch (NumberFormatException e) {
				return null;
			}
		}));
		mappedGTextField.setTextFormatter(new TextFormatter<String>(c -> {
			try {
				int v = Integer.parseInt(c.getControlNewText());
				if (v < 0 || v > 0xFF)
					return null;
				return c;
			} catch (NumberFormatException e) {
				return null;
			}
		}));
		mappedBTextField.setTextFormatter(new TextFormatter<String>(c -> {
			try {
				int v = Integer.parseInt(c.getControlNewText());
				if (v < 0 || v > 0xFF)
					return null;
				return c;
			} catch (NumberFormatException e) {
				return null;
			}
		}));
		
		// The fields are disabled whenever editable is false, and the binding stays in sync as the
		// flag changes.
		mappedRTextField.disableProperty().bind(editable.not());
		mappedGTextField.disableProperty().bind(editable.not());
		mappedBTextField.disableProperty().bind(editable.not());
	}
	
	/**
	 * The owner sets this to display a color; the controller only reads it.
	 */
	public IntegerProperty originalColorProperty() {
		return originalColor;
	}
	public IntegerProperty mappedColorProperty() {
		return mappedColor;
	}
	public BooleanProperty editableProperty() {
		return editable;
	}

}
