/*
 * Connects two colour tool panels to one shared pair of observable lists, the current selection
 * and all frames. FXML loading injects the fields and then calls initialize, which hands both
 * lists to each sub-controller and makes each panel visible only while its toggle button is
 * selected. Callers reach the lists through the two property accessors.
 */
package com.lb.ltdrawer.toolbox;

import com.lb.beans.ObservableArrayList;
import com.lb.image.MutableFrame;

import java.util.Properties;

import javafx.fxml.FXML;
import javafx.scene.control.ToggleButton;

public class ToolboxController {

	@FXML private ToggleButton adjustColorButton;
	@FXML private ToggleButton mapPaletteButton;
	@FXML private AdjustColorController adjustColorController;
	@FXML private MapColorController mapColorController;

	private Properties appProperties;
		
	private ObservableArrayList<MutableFrame> selection = new ObservableArrayList<>();
	private ObservableArrayList<MutableFrame> frames = new ObservableArrayList<>();

	public ToolboxController() {
		appProperties = new Properties();
	}

	public ObservableArrayList<MutableFrame> selectionProperty() {
		return selection;
	}

	public ObservableArrayList<MutableFrame> framesProperty() {
		return frames;
	}
	
	/**
	 * Needs the FXML fields already injected, because mapColorController is used here; only the
	 * palette-mapping controller receives these properties.
	 */
	public void setAppProperties(Properties properties) {
		this.appProperties = properties;
		mapColorController.setAppProperties(appProperties);
	}
	
	@FXML
	public void initialize() {
		adjustColorController.bindSelection(selection);
		adjustColorController.bindFrames(frames);
		adjustColorController.visibleProperty().bind(adjustColorButton.selectedProperty());
		mapColorController.bindSelection(selection);
		mapColorController.bindFrames(frames);
		mapColorController.visibleProperty().bind(mapPaletteButton.selectedProperty());
	}
}
