/*
 * Starts the real main window and drives it against a suit stub process at 127.0.0.5. The suit
 * must appear in the list, show its name and RSSI, accept a rename, draw the active frame when
 * linked, start playing, and leave the list once the process ends. Every read of the scene graph
 * and every event goes through onFx or await, which run it on the JavaFX application thread.
 */
package com.lb.ltdrawer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import com.lb.TestSupport;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import org.junit.Test;

/** The main window as LTDrawer starts it, with a suit stand-in running beside it. */
public class LTDrawerTest {
	
	@Test
	public void mainWindowFindsRenamesLinksAndPlaysASuitUntilItFallsSilent() throws Exception {
		TestSupport.startFx();
		BorderPane root = TestSupport.onFx(() -> {
			Stage stage = new Stage();
			new LTDrawer().start(stage);
			return (BorderPane)stage.getScene().getRoot();
		});
		// Checks that each BorderPane region holds its expected control before the test uses them.
		assertNotNull(root.getLeft().lookup("#list"));
		assertNotNull(root.getCenter().lookup("#hboxFrames"));
		assertNotNull(root.getRight().lookup("#adjustColorButton"));
		assertNotNull(root.getBottom().lookup("#buttonPlay"));
		Pane list = (Pane)root.lookup("#list");
		
		try(TestSupport.Suit stub = new TestSupport.Suit("127.0.0.5", "Alpha", -75)) {
			TestSupport.await("the suit in the list", 15000, () -> entry(list) != null);
			Node entry = TestSupport.onFx(() -> entry(list));
			TextField name = (TextField)entry.lookup("#fieldName");
			// Waits both for the name read from the stub and for the field to be enabled.
			TestSupport.await("the name read", 5000, () -> "Alpha".equals(name.getText()) && !name.isDisabled());
			TestSupport.await("the RSSI advertised", 5000, () -> "-75 dB".equals(((Label)entry.lookup("#labelRSSI")).getText()));
			TestSupport.onFx(() -> {
				name.setText("Bob");
				// Releasing Enter in the field submits the rename, which the stub logs as "name ->
				// Bob".
				name.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
				return null;
			});
			TestSupport.await("the new name taken", 5000, () -> stub.lines.contains("name -> Bob") && !name.isDisabled());
			
			TestSupport.onFx(() -> {
				TestSupport.click(entry, 1);
				((ToggleButton)root.lookup("#buttonLink")).fire();
				return null;
			});
			TestSupport.await("the active frame drawn", 5000, () -> stub.file("-frame.bin") != null);
			// 1056 zero bytes are a 16x22 frame at three bytes per pixel, all black.
			assertArrayEquals("the black first frame", new byte[1056], stub.file("-frame.bin"));
			TestSupport.onFx(() -> {
				((Button)root.lookup("#buttonPlay")).fire();
				return null;
			});
			TestSupport.await("play", 5000, () -> stub.lines.contains("play"));
		}
		// Closing the stub destroys its process, and the entry must drop out of the list within 20
		// s with no further action.
		TestSupport.await("the silent suit to leave the list", 20000, () -> entry(list) == null);
	}
	
	/** The list entry of the suit at 127.0.0.5, or null. */
	private static Node entry(Pane list) {
		// Skips entries that have no #labelIP label and matches the others on its text.
		return list.getChildren().stream().filter(n -> n.lookup("#labelIP") != null && "127.0.0.5".equals(((Label)n.lookup("#labelIP")).getText())).findFirst().orElse(null);
	}
}
