/*
 * Starts playback on every timeline that has a suit attached when the play button fires. The
 * timelines it drives are held in an observable list that other code fills through
 * timelinesProperty.
 */
package com.lb.ltdrawer.playback;

import com.lb.beans.ObservableArrayList;
import com.lb.ltdrawer.timeline.TimelineController;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;

public class PlaybackController {
	@FXML private Button buttonPlay;
	@FXML private Button buttonStop;
	@FXML private Button buttonToStart;
	@FXML private Button buttonToEnd;
	private ObservableArrayList<TimelineController> timelines;
	private ScheduledExecutorService player;
	
	public PlaybackController() {
		this.timelines = new ObservableArrayList<>();
		this.player = Executors.newSingleThreadScheduledExecutor();
	}
	
	public ObservableArrayList<TimelineController> timelinesProperty() {
		return this.timelines;
	}
	
	@FXML
	private void onPlay(ActionEvent event) {
		// Timelines whose suit property holds null are skipped, so pressing play with no suits
		// assigned does nothing.
		for(TimelineController tc : this.timelines)
			if(tc.suitProperty().get() != null)
				tc.suitProperty().get().play();
	}
}
