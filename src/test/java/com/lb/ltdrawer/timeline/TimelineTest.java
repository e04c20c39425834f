/*
 * Drives the timeline loaded from its FXML inside a real Scene, with three frames supplied through
 * the controller's setTimeline method. Each test loads fresh, then acts only through the skinned
 * nodes in #hboxFrames: clicks, double-clicks that open a frame's editor, keys fired at the root,
 * and text typed into the editor's fields. Results are read back from framesProperty and
 * selectionProperty. The last test hands over a second set of frames to check that no edit
 * outlives the file it was made in.
 */
package com.lb.ltdrawer.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lb.TestSupport;
import com.lb.image.FrameFactory;
import com.lb.image.MutableFrame;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import org.junit.BeforeClass;
import org.junit.Test;

/** The timeline as the program loads it, in a scene with its skins, holding three frames as onOpen hands them on. */
public class TimelineTest {
	private Parent root;
	private TimelineController timeline;
	private HBox views;
	
	@BeforeClass
	public static void startFx() {
		TestSupport.startFx();
	}
	
	private void load(long... timestamps) throws Exception {
		FXMLLoader loader = new FXMLLoader(TimelineController.class.getResource("timeline.fxml"));
		this.root = loader.load();
		this.timeline = loader.getController();
		// Giving root a Scene lets applyCss build the skins, so lookup can reach #hboxFrames and
		// the nodes inside each frame view.
		new Scene(this.root);
		this.root.applyCss();
		this.views = (HBox)this.root.lookup("#hboxFrames");
		show(timestamps);
	}
	
	/** Hands the timeline new frames at these timestamps, as onOpen does. */
	private void show(long... timestamps) throws Exception {
		// Frames are 16 by 22 and black, and they differ only in the timestamp taken from the
		// arguments, in the same order.
		List<MutableFrame> frames = Arrays.stream(timestamps).mapToObj(t -> {
			MutableFrame f = FrameFactory.blackFrame(16, 22, MutableFrame.class);
			f.setTimestamp(t);
			return f;
		}).collect(Collectors.toList());
		// setAccessible lets the test call setTimeline whatever its access, standing in for
		// onOpen.
		Method setTimeline = TimelineController.class.getDeclaredMethod("setTimeline", List.class);
		setTimeline.setAccessible(true);
		setTimeline.invoke(this.timeline, frames);
	}
	
	private List<Long> timestamps() {
		return this.timeline.framesProperty().stream().map(MutableFrame::getTimestamp).collect(Collectors.toList());
	}
	
	private void key(KeyCode code, boolean control) {
		// The arguments after the key code are shift, control, alt and meta, so only control can
		// be set. The event goes to root, where the timeline's key handlers see it.
		this.root.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, control, false, false));
	}
	
	/** Double-clicks frame idx and answers its editor's timestamp field. */
	private TextField open(int idx) {
		Node view = this.views.getChildren().get(idx);
		// Click counts 1 then 2, as a real double-click delivers them.
		TestSupport.click(view, 1);
		TestSupport.click(view, 2);
		// The child at idx is read again, since the editor is looked up in whatever node now sits
		// there.
		return (TextField)this.views.getChildren().get(idx).lookup("#timestampField");
	}
	
	/** Edits frame idx to t, with link-right set or not, then presses Enter or Escape. */
	private void edit(int idx, String t, boolean linkRight, boolean enter) {
		TextField field = open(idx);
		field.setText(t);
		((ToggleButton)this.views.getChildren().get(idx).lookup("#buttonLinkRight")).setSelected(linkRight);
		// An ActionEvent on the field stands for pressing Enter in it.
		if(enter) field.fireEvent(new ActionEvent());
		else key(KeyCode.ESCAPE, false);
	}
	
	@Test
	public void clicksSelectAndDeselectAndCtrlASelectsAll() throws Exception {
		TestSupport.onFx(() -> {
			load(0, 100, 200);
			List<MutableFrame> frames = this.timeline.framesProperty();
			TestSupport.click(this.views.getChildren().get(1), 1);
			assertEquals(List.of(frames.get(1)), this.timeline.selectionProperty());
			assertTrue(this.views.getChildren().get(1).getPseudoClassStates().toString().contains("selected"));
			TestSupport.click(this.views.getChildren().get(2), 1);
			assertEquals(List.of(frames.get(2)), this.timeline.selectionProperty());
			// Clicking the only selected frame again clears the selection.
			TestSupport.click(this.views.getChildren().get(2), 1);
			assertEquals(List.of(), this.timeline.selectionProperty());
			key(KeyCode.A, true);
			assertEquals(frames, this.timeline.selectionProperty());
			return null;
		});
	}
	
	@Test
	public void theFrameEditorRetimesOnlyInOrderUnlessLinkedAndEscapeCancels() throws Exception {
		TestSupport.onFx(() -> {
			load(0, 100, 200);
			edit(1, "150", false, true);
			assertEquals(List.of(0L, 150L, 200L), timestamps());
			assertEquals("the frame view is back", "150 ms", ((Label)this.views.getChildren().get(1).lookup("#timestampLabel")).getText());
			// 250 is past the next frame at 200, so without a link the edit is refused and [0,
			// 150, 200] stays.
			edit(1, "250", false, true);
			assertEquals("past the next frame", List.of(0L, 150L, 200L), timestamps());
			// With link-right set, frame 1 moves by +100, from 150 to 250, and frame 2 moves by
			// the same amount, from 200 to 300.
			edit(1, "250", true, true);
			assertEquals("the next frame shifts with it", List.of(0L, 250L, 300L), timestamps());
			edit(2, "900", false, false);
			assertEquals("Escape cancels", List.of(0L, 250L, 300L), timestamps());
			assertTrue(this.views.getChildren().get(2).lookup("#timestampLabel") != null);
			
			TextField field = open(0);
			field.setText("5");
			// The editor's filter refuses the inserted "x", so the text stays "5".
			field.insertText(1, "x");
			assertEquals("digits only", "5", field.getText());
			return null;
		});
	}
	
	@Test
	public void aClearedRejectedOrOpenEditIsNotAppliedLater() throws Exception {
		TestSupport.onFx(() -> {
			load(0, 100, 200);
			edit(1, "", false, true);
			assertEquals("a cleared field changes nothing", List.of(0L, 100L, 200L), timestamps());
			assertTrue(this.views.getChildren().get(1).lookup("#timestampLabel") != null);
			// This edit is refused: 250 is past the next frame at 200.
			edit(1, "250", false, true);
			// In the new file, 250 would fit between 100 and 300. A refused edit kept from before
			// would therefore now be accepted, and clicking frame 0 is what would apply it.
			show(0, 100, 300);
			TestSupport.click(this.views.getChildren().get(0), 1);
			assertEquals("a rejected edit stays rejected in the next file", List.of(0L, 100L, 300L), timestamps());
			// The editor is left open on frame 1 with 100. The new file then puts 150 there, and
			// the click must not write the stale 100 back.
			open(1);
			show(0, 150, 300);
			TestSupport.click(this.views.getChildren().get(0), 1);
			assertEquals("an edit left open ends with its file", List.of(0L, 150L, 300L), timestamps());
			return null;
		});
	}
}
