/*
 * Drives the toolbox loaded from its FXML in a Scene, over two frames that share a red left column
 * and a green pixel, where only the first also has a white pixel. Before each test, both frames
 * are added and only the first is selected. Each test then changes the slider, combo box, checkbox
 * and text fields and reads the results from pixels in the frames and from the labels. This checks
 * which frames a change reaches and what the controls show as the selection changes.
 */
package com.lb.ltdrawer.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lb.TestSupport;
import com.lb.beans.ObservableArrayList;
import com.lb.image.MutableFrame;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The toolbox as the program loads it, in a scene with its skins, acting on two frames. */
public class ToolboxTest {
	private Parent root;
	private ToolboxController toolbox;
	private MutableFrame first, second;
	
	@BeforeClass
	public static void startFx() {
		TestSupport.startFx();
	}
	
	@Before
	public void load() throws Exception {
		BufferedImage img = new BufferedImage(16, 22, BufferedImage.TYPE_INT_RGB);
		// Column 0 is red in every row. Pixel (1,0) is green, and every other pixel stays at 0,
		// which is black.
		for(int y = 0; y < 22; y++)
			img.setRGB(0, y, 0xFF0000);
		img.setRGB(1, 0, 0x00A000);
		this.second = new MutableFrame(img, 100);
		// copyData(null) gives a new raster, so the white pixel written next goes only into the
		// image handed to first.
		img = new BufferedImage(img.getColorModel(), img.copyData(null), false, null);
		img.setRGB(2, 0, 0xFFFFFF);
		this.first = new MutableFrame(img, 0);
		TestSupport.onFx(() -> {
			FXMLLoader loader = new FXMLLoader(ToolboxController.class.getResource("toolbox.fxml"));
			this.root = loader.load();
			new Scene(this.root);
			this.root.applyCss();
			this.toolbox = loader.getController();
			this.toolbox.framesProperty().addAll(this.first, this.second);
			// Only first is selected, so the first slider change reaches first alone.
			this.toolbox.selectionProperty().add(this.first);
			return null;
		});
	}
	
	/**
	 * The cast is unchecked. An id that names a node of another type fails with a
	 * ClassCastException where the result is assigned.
	 */
	private <T extends Node> T find(String id) {
		@SuppressWarnings("unchecked")
		T node = (T)this.root.lookup("#" + id);
		return node;
	}
	
	@Test
	public void brightnessActsOnTheSelectedFramesAndMixedSettingsShowTheMultiSelectionLabel() throws Exception {
		TestSupport.onFx(() -> {
			Slider brightness = find("brightnessSlider");
			Label multi = find("multiSelectionLabel");
			brightness.setValue(40);
			// getRGB returns ARGB, and masking with 0xFFFFFF drops the alpha. Black at brightness
			// 40 reads 0x28 = 40 in each channel.
			assertEquals(0x282828, this.first.getImage().getRGB(5, 5) & 0xFFFFFF);
			assertEquals(0x000000, this.second.getImage().getRGB(5, 5) & 0xFFFFFF);
			assertFalse(multi.isVisible());
			
			// first is at 40 and second at 0, so their settings differ and the multi-selection
			// label appears.
			this.toolbox.selectionProperty().add(this.second);
			assertTrue(multi.isVisible());
			// Setting 20 applies to both frames and makes their settings equal. Each then reads
			// 0x14 = 20 per channel.
			brightness.setValue(20);
			assertFalse(multi.isVisible());
			assertEquals(0x141414, this.first.getImage().getRGB(5, 5) & 0xFFFFFF);
			assertEquals(0x141414, this.second.getImage().getRGB(5, 5) & 0xFFFFFF);
			
			this.toolbox.selectionProperty().clear();
			this.toolbox.selectionProperty().add(this.second);
			assertEquals("a frame keeps its setting when deselected", 20.0, brightness.getValue(), 0.001);
			
			ObservableArrayList<MutableFrame> selection = this.toolbox.selectionProperty();
			selection.clear();
			selection.addAll(this.first, this.second);
			// Both frames are already at 20, so reselecting them leaves second at 0x141414 rather
			// than brightening it again.
			assertEquals("equal settings apply once", 0x141414, this.second.getImage().getRGB(5, 5) & 0xFFFFFF);
			selection.clear();
			selection.add(this.first);
			// first goes to 40 while second stays at 20. Once first leaves the selection, the
			// slider shows second's 20, and 30 then changes second alone to 0x1E.
			brightness.setValue(40);
			selection.add(this.second);
			selection.remove(this.first);
			assertFalse(multi.isVisible());
			assertEquals("the sliders show what the frames left share", 20.0, brightness.getValue(), 0.001);
			brightness.setValue(30);
			assertEquals(0x1E1E1E, this.second.getImage().getRGB(5, 5) & 0xFFFFFF);
			assertEquals(0x282828, this.first.getImage().getRGB(5, 5) & 0xFFFFFF);
			return null;
		});
	}
	
	@Test
	public void aNamedColourMapMapsTheColoursOfTheSelectedFrames() throws Exception {
		TestSupport.onFx(() -> {
			ComboBox<String> names = find("namesComboBox");
			VBox list = find("colorMapList");
			names.setValue("Night");
			assertEquals(List.of("Default", "Night"), names.getItems());
			// These are the four colours found in first: black, the green pixel, the red column
			// and the white pixel.
			assertEquals(List.of("0:0:0", "0:160:0", "255:0:0", "255:255:255"), colours(list));
			
			Node red = list.getChildren().get(2);
			TextField g = (TextField)red.lookup("#mappedGTextField");
			g.setText("255");
			g.fireEvent(new ActionEvent());
			// Red with G set to 255 becomes yellow in first only. Its green pixel and the
			// unselected second keep their colours.
			assertEquals(0xFFFF00, this.first.getImage().getRGB(0, 0) & 0xFFFFFF);
			assertEquals(0x00A000, this.first.getImage().getRGB(1, 0) & 0xFFFFFF);
			assertEquals(0xFF0000, this.second.getImage().getRGB(0, 0) & 0xFFFFFF);
			
			TextField r = (TextField)list.getChildren().get(3).lookup("#mappedRTextField");
			r.setText("0");
			r.fireEvent(new ActionEvent());
			assertEquals("white maps by its R field alone", 0x00FFFF, this.first.getImage().getRGB(2, 0) & 0xFFFFFF);
			
			((CheckBox)find("hideUnmappedCheckBox")).setSelected(true);
			// Only red and white have mappings now, so the others are hidden.
			assertEquals(List.of("255:0:0", "255:255:255"), colours(list));
			ObservableArrayList<MutableFrame> selection = this.toolbox.selectionProperty();
			selection.clear();
			selection.add(this.second);
			selection.clear();
			selection.add(this.first);
			assertEquals("selecting a mapped frame makes its map active", "Night", names.getValue());
			names.setValue("Default");
			// Choosing Default turns first's red column back to 0xFF0000.
			assertEquals("the default map is no mutation", 0xFF0000, this.first.getImage().getRGB(0, 0) & 0xFFFFFF);
			
			// Night maps first's red to yellow again. When the selection moves to second, the
			// combo box shows second's Default, and first stays yellow.
			names.setValue("Night");
			selection.add(this.second);
			selection.remove(this.first);
			assertEquals("the map of the frames left becomes active", "Default", names.getValue());
			assertEquals(0xFFFF00, this.first.getImage().getRGB(0, 0) & 0xFFFFFF);
			return null;
		});
	}
	
	/**
	 * This reads each row's #origColorLabel text, in the order the rows sit in the list.
	 */
	private static List<String> colours(VBox list) {
		return list.getChildren().stream().map(n -> ((Label)n.lookup("#origColorLabel")).getText()).collect(Collectors.toList());
	}
}
