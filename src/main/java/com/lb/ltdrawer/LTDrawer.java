/*
 * Loads the main window from FXML, takes its five controllers from the loader's namespace and
 * joins them: one shared Properties object goes to the timeline, toolbox and audio timeline, the
 * toolbox mirrors the timeline's frames and selection, playback drives the timeline, and the link
 * button sets the timeline's suit.
 */
package com.lb.ltdrawer;

import com.lb.ltdrawer.playback.PlaybackController;
import com.lb.ltdrawer.suit.WiFiSuitListController;
import com.lb.ltdrawer.timeline.AudioTimelineController;
import com.lb.ltdrawer.timeline.TimelineController;
import com.lb.ltdrawer.toolbox.ToolboxController;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javafx.application.Application;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/** The start of LTDrawer: loads the main window and joins its parts. */
public class LTDrawer extends Application {
	
	@Override
	public void start(Stage stage) throws IOException {
		FXMLLoader loader = new FXMLLoader(this.getClass().getResource("ltdrawer.fxml"));
		Parent root = loader.load();
		// A key missing from the namespace yields null, so the later calls on that controller
		// would throw a NullPointerException.
		Map<String, Object> namespace = loader.getNamespace();
		WiFiSuitListController suitList = (WiFiSuitListController)namespace.get("suitListController");
		TimelineController timeline = (TimelineController)namespace.get("timelineController");
		ToolboxController toolbox = (ToolboxController)namespace.get("toolboxController");
		PlaybackController playback = (PlaybackController)namespace.get("playbackController");
		AudioTimelineController audioTimeline = (AudioTimelineController)namespace.get("audioTimelineController");
		
		Properties appProperties = new Properties();
		timeline.setAppProperties(appProperties);
		toolbox.setAppProperties(appProperties);
		audioTimeline.setAppProperties(appProperties);
		// The content binding copies the timeline list into the toolbox list now and on every
		// later change, so the toolbox lists should not be edited directly.
		Bindings.bindContent(toolbox.selectionProperty(), timeline.selectionProperty());
		Bindings.bindContent(toolbox.framesProperty(), timeline.framesProperty());
		playback.timelinesProperty().add(timeline);
		// Selecting the link button gives the timeline the suit selected in the list at that
		// moment, and unselecting it clears the suit; a later change of the list selection while
		// linked is not passed on.
		timeline.getButtonLink().selectedProperty().addListener((val, oldVal, newVal) -> {
			timeline.suitProperty().set(newVal ? suitList.selectedSuitProperty().get() : null);
		});
		
		stage.setTitle("LTDrawer");
		stage.setScene(new Scene(root));
		stage.show();
	}
	
	public static void main(String[] args) {
		Application.launch(args);
	}
}
