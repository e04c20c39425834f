/*
 * Holds an editable timeline of image frames, shows one view per frame in hboxFrames, and tracks
 * which frames are selected and which one is active. Frames come from an opened GIF (all its
 * frames) or a single still image. They can be saved as a GIF or as a packed track built by
 * LBSPacker. When a suit with LED frame metrics is set, the active frame's image is pushed to it
 * on a single daemon thread, and the whole track can be uploaded through the same thread. The
 * inner FrameEditor swaps one frame view for an inline timestamp editor. That swap relies on child
 * index i of hboxFrames always matching frames index i.
 */
package com.lb.ltdrawer.timeline;

import com.lb.beans.ObservableArrayList;
import com.lb.image.FrameFactory;
import com.lb.image.MutableFrame;
import com.madgag.gif.fmsware.AnimatedGifEncoder;
import com.lb.io.LBSPacker;
import com.lb.ltdrawer.suit.WiFiSuitModel;
import com.lb.suit.LEDFrameMetrics;
import com.lb.suit.LEDFrameMetricsFactory;
import com.lb.suit.SuitMetrics;
import com.lb.view.SignalLevelView;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.css.PseudoClass;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class TimelineController {
	/**
	 * Inline timestamp editor: it takes the view at a frame's index out of hboxFrames and puts
	 * editView there, keeping the removed view in frameView so it can be put back.
	 */
	private class FrameEditor {
		
		@FXML
		private ImageView imageView;
		@FXML
		private TextField timestampField;
		@FXML
		private ToggleButton buttonLinkLeft;
		@FXML
		private ToggleButton buttonLinkRight;
		
		/**
		 * -1 means no edit is in progress; finishing and cancelling both check for it before
		 * touching hboxFrames.
		 */
		private int idx = -1;
		private Node editView;
		private Node frameView;
		
		private FrameEditor() throws IOException {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("frame_edit.fxml"));
			loader.setController(this);
			editView = loader.load();
		}
		@FXML
		public void initialize() {
			// Accept digits only
			timestampField.setTextFormatter(new TextFormatter<String>(c->{
				// The whole text after the change is tested, so an empty field is allowed;
				// finishEditing then leaves the timestamp unchanged.
				String text = c.getControlNewText();
			    if(text.matches("[0-9]*")) 
			    	return c;
			    return null;
			}));
			timestampField.setOnAction(event->finishEditing());
		}
		private void editFrameAt(int idx) {
			// Any earlier edit is committed first, so only one frame view is swapped out at a time
			// and its saved view is not overwritten.
			finishEditing();
			this.idx = idx;
			MutableFrame frame = frames.get(idx);
			imageView.setImage(SwingFXUtils.toFXImage(frame.getOriginalImage(), null));
			timestampField.setText(frame.getTimestamp()+"");
			// A link button is only offered when a neighbour exists on that side; hidden buttons
			// are ignored by finishEditing even if selected.
			buttonLinkLeft.setVisible(idx>0);
			buttonLinkRight.setVisible(idx<frames.size()-1);
			buttonLinkLeft.setSelected(false);
			buttonLinkRight.setSelected(false);
			frameView = hboxFrames.getChildren().remove(idx);
			hboxFrames.getChildren().add(idx, editView);
		}
		/**
		 * Always puts the original view back. It applies the new timestamp only if frame order
		 * stays valid; every early return still runs the finally reset.
		 */
		private void finishEditing() {
			try {
				if(idx!=-1) {
					hboxFrames.getChildren().remove(idx);
					hboxFrames.getChildren().add(idx, frameView);
					if(timestampField.getText().isEmpty())
						return;
					long t = Long.parseLong(timestampField.getText());
					// Example: timestamps 0, 100, 200, editing index 1 to 150 gives dt = 50.
					long dt = t-frames.get(idx).getTimestamp();
					// With the left link on, every earlier frame shifts by dt too, so only the
					// first frame must stay non-negative (first at 0 with dt -30 is rejected).
					// Without the link, t may not go below the previous frame.
					if(buttonLinkLeft.isVisible() && buttonLinkLeft.isSelected()) {
						if(frames.get(0).getTimestamp()+dt<0)
							return;
					} else if(idx>0 && t<frames.get(idx-1).getTimestamp())
						return;
					// Without the right link, t may equal but not pass the next frame's timestamp;
					// with it, later frames shift by dt, so order is kept.
					if(!(buttonLinkRight.isVisible() && buttonLinkRight.isSelected()) && idx<frames.size()-1 && t>frames.get(idx+1).getTimestamp())
						return;
					if(buttonLinkLeft.isVisible() && buttonLinkLeft.isSelected())
						for(int i=0; i<idx; i++)
							frames.get(i).setTimestamp(frames.get(i).getTimestamp()+dt);
					if(buttonLinkRight.isVisible() && buttonLinkRight.isSelected())
						for(int i=idx+1; i<frames.size(); i++)
							frames.get(i).setTimestamp(frames.get(i).getTimestamp()+dt);
					// Continuing the example with the right link on: 0, 100, 200 become 0, 150,
					// 250.
					frames.get(idx).setTimestamp(t);
				}
			} finally {
				// Reset in finally so the editor returns to idle even after an early return or an
				// exception from parsing an over-long number.
				idx = -1;
				frameView = null;
			}
		}
		/**
		 * Restores the frame view without applying anything typed in the editor.
		 */
		private void cancelEditing() {
			if(idx!=-1) {
				hboxFrames.getChildren().remove(idx);
				hboxFrames.getChildren().add(idx, frameView);
			}
			idx = -1;
			frameView = null;
		}
		
	}
	
	
	@FXML
	private Parent rootNode;
	@FXML
	private Button buttonOpen, buttonSave, buttonUpload;
	@FXML
	private HBox hboxFrames;
	@FXML
	private Parent glassPane;
	@FXML
	private ProgressBar progressBar;
	private Properties appProperties;
	/**
	 * True only while a suit with LED frame metrics is set; it enables Upload, drives the signal
	 * view and starts or stops the suit thread.
	 */
	private BooleanProperty suitLinked = new SimpleBooleanProperty(false);
	private ObservableArrayList<MutableFrame> frames = new ObservableArrayList<MutableFrame>();
	private ObjectProperty<MutableFrame> activeFrame = new SimpleObjectProperty<MutableFrame>();
	/**
	 * Can hold several frames (after Ctrl+A), whereas activeFrame is the single frame mirrored to
	 * the suit.
	 */
	private ObservableArrayList<MutableFrame> selection = new ObservableArrayList<>();
	private Node activeView = null;
	@FXML
	private ToggleButton buttonLink;
	private ObjectProperty<WiFiSuitModel> suit = new SimpleObjectProperty<WiFiSuitModel>(null);
	/**
	 * Exists only while suitLinked is true. Tasks run one at a time on a daemon thread, in
	 * submission order.
	 */
	private ScheduledExecutorService suitTasksExecutor;
	private FrameEditor frameEditor;
	
	public TimelineController() {
		try {
			frameEditor = new FrameEditor();
			appProperties = new Properties();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	
	/**
	 * Setup app properties for this controller.
	 * @param properties
	 */
	public void setAppProperties(Properties properties) {
		this.appProperties = properties;
	}
	/**
	 * The current active suit; null when no suit is set.
	 */
	public ObjectProperty<WiFiSuitModel> suitProperty() {
		return suit;
	}
	/**
	 * Method to let to access toggle button for link requests.
	 */
	public ToggleButton getButtonLink() {
		return buttonLink;
	}
	/**
	 * Get the currently selected frames.
	 */
	public ObservableArrayList<MutableFrame> selectionProperty() {
		return selection;
	}
	/**
	 * Retrieves the frames in this timeline, for read-only purpose.
	 * @return the frames in this timeline.
	 */
	public ObservableArrayList<MutableFrame> framesProperty() {
		return frames;
	}
	/**
	 * Builds every view first and only then replaces frames and the children together, keeping
	 * indices aligned. The list must not be empty because frames.get(0) becomes the active frame.
	 */
	private void setTimeline(List<MutableFrame> frames) {
		frameEditor.cancelEditing();
		final List<Parent> frame_views = new ArrayList<Parent>();
		for(int i=0; i<frames.size(); i++) {
			MutableFrame frame = frames.get(i);
			try {
				// Gap to the previous frame, fixed when the view is created; for timestamps 0, 40,
				// 100 the values are 0, 40, 60.
				long dt = i==0 ? 0 : frames.get(i).getTimestamp()-frames.get(i-1).getTimestamp();
				FrameController controller = new FrameController(frame, dt);
				FXMLLoader loader = new FXMLLoader(getClass().getResource("frame.fxml"));
				loader.setController(controller);
				final Parent view = loader.load();
				final int idx = i;
				// idx is captured once, so a double click always edits the frame at the position
				// it had when the timeline was built.
				view.addEventHandler(MouseEvent.MOUSE_CLICKED, evt->{
					// Highlights are cleared on every node first, which also undoes a Ctrl+A
					// select-all.
					hboxFrames.getChildren().forEach(node->node.pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), false));
					if(evt.getButton().equals(MouseButton.PRIMARY)) {
						if(activeView==null) {
							selection.add(frame);
							activeFrame.set(frame);
							activeView = view;
							activeView.pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), true);
						} else if(activeView==view && selection.size()==1) {
							selection.clear();
							activeView.pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), false);
							activeView = null;
						} else {
							selection.clear();
							selection.add(frame);
							activeFrame.set(frame);
							activeView.pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), false);
							activeView = view;
							activeView.pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), true);
						}
						// Any edit in progress is committed on each primary click; the second
						// click of a double click then opens the editor on this frame.
						frameEditor.finishEditing();
						if(evt.getClickCount()==2) 
							frameEditor.editFrameAt(idx);
					}
				});
				frame_views.add(view);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				System.exit(1);
			}
		}
		this.frames.clear();
		hboxFrames.getChildren().clear();
		this.frames.addAll(frames);
		hboxFrames.getChildren().addAll(frame_views);
		// Changing activeFrame moves the image listener to the new frame and, if linked, sends its
		// image to the suit.
		activeFrame.set(frames.get(0));
		selection.clear();
	}
	@FXML
	public void initialize() {
		buttonUpload.disableProperty().bind(suitLinked.not());
		((SignalLevelView)buttonLink.getGraphic()).connectedProperty().bind(suitLinked);
		// On linking, the RSSI display is bound, the thread is created if absent, and the active
		// frame is drawn at once.
		suitLinked.addListener((observable, oldValue, newValue)->{
			if(newValue) {
				((SignalLevelView)buttonLink.getGraphic()).RSSIProperty().bind(suit.get().RSSIProperty());
				if(suitTasksExecutor==null) {
					suitTasksExecutor = Executors.newSingleThreadScheduledExecutor(r->{
						Thread t = Executors.defaultThreadFactory().newThread(r);
						t.setDaemon(true);
						return t;
					});
				}
				WiFiSuitModel.DrawTask task = suit.get().new DrawTask(activeFrame.get().imageProperty().get());
				suitTasksExecutor.execute(task);
			} else {
				((SignalLevelView)buttonLink.getGraphic()).RSSIProperty().unbind();
				// shutdownNow interrupts the running task and drops queued ones; nulling forces a
				// fresh executor on the next link.
				suitTasksExecutor.shutdownNow();
				suitTasksExecutor = null;
			}
		});
		suit.addListener((observable, oldValue, newValue)->{
			LEDFrameMetrics frameMetrics = null;
			// The first LEDFrameMetrics entry decides the link; a suit without one is treated as
			// unlinked.
			if(newValue!=null)
				for(SuitMetrics m : suit.get().getMetrics())
					if(m instanceof LEDFrameMetrics) { 
						frameMetrics = (LEDFrameMetrics) m;
						break;
					}
			if(newValue!=null && frameMetrics!=null)
				suitLinked.set(true);
			else suitLinked.set(false);
		});
		// A single shared instance, so it can be removed from the previously active frame when the
		// active frame changes.
		ChangeListener<BufferedImage> mutationListener = (observable, oldValue, newValue)->{
			if(suitLinked.get()) {
				WiFiSuitModel.DrawTask task = suit.get().new DrawTask(newValue);
				suitTasksExecutor.execute(task);
			}
		};
		activeFrame.addListener((observable, oldValue, newValue)->{
			if(suitLinked.get()) {
				WiFiSuitModel.DrawTask task = suit.get().new DrawTask(activeFrame.get().getImage());
				suitTasksExecutor.execute(task);
			}
			if(oldValue!=null)
				oldValue.imageProperty().removeListener(mutationListener);
			if(newValue!=null)
				newValue.imageProperty().addListener(mutationListener);
		});
		// Starts with one black frame so the timeline is never empty and save or upload can read
		// frames.get(0).
		MutableFrame defaultFrame = FrameFactory.blackFrame(16, 22, MutableFrame.class);
		setTimeline(Collections.singletonList(defaultFrame));
		final KeyCombination selectAllShortcut = new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN);
		// A filter on the root runs before the focused control, so Escape cancels an edit even
		// while the timestamp field has focus.
		rootNode.addEventFilter(KeyEvent.KEY_PRESSED, event->{
			if(event.getCode().equals(KeyCode.ESCAPE))
				frameEditor.cancelEditing();
			if(selectAllShortcut.match(event)) {
				selection.clear();
				selection.addAll(frames);
				hboxFrames.getChildren().forEach(node->node.pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"), true));
			}
		});
	}
	@FXML
	private void onOpen(ActionEvent event) {
		FileChooser fc = new FileChooser();
		fc.setTitle("Open Image");
		File f = null;
		// The last used folder is kept in appProperties; the home folder is used when it is
		// missing or no longer exists.
		if(appProperties.containsKey("images_directory"))
			f = new File(appProperties.getProperty("images_directory"));
		if(f==null || !f.exists())
			f = new File(System.getProperty("user.home"));
		fc.setInitialDirectory(f);
		fc.getExtensionFilters().addAll(
				new ExtensionFilter("All", "*.gif", "*.png", "*.bmp", "*.jpg"),
				new ExtensionFilter("GIF", "*.gif"),
				new ExtensionFilter("PNG", "*.png"),
				new ExtensionFilter("BMP", "*.bmp"),
				new ExtensionFilter("JPG", "*.jpg") );
		f = fc.showOpenDialog(buttonOpen.getScene().getWindow());
		if(f==null) return;
		if(f.getParent()!=null)
			appProperties.setProperty("images_directory", f.getParent());
		List<MutableFrame> frames = new ArrayList<MutableFrame>();
		try {
			// GIFs go through an ImageReader so that every frame is read; other formats become one
			// frame with timestamp 0.
			if(f.getName().toLowerCase().endsWith("gif")) {
				ImageReader ir = ImageIO.getImageReadersBySuffix("GIF").next();
				ImageInputStream iis = ImageIO.createImageInputStream(f);
				ir.setInput(iis);
				try {
					frames = FrameFactory.readGIF(ir, MutableFrame.class);
				} finally {
					iis.close();
					ir.dispose();
				}
			} else {
				BufferedImage image = ImageIO.read(f);
				if(image!=null)
					frames.add(new MutableFrame(image, 0));
			}
			// A file that decodes to nothing is treated as an error, so the current timeline is
			// kept.
			if(frames.isEmpty())
				throw new IOException("Cannot decode "+f);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return;
		}
		setTimeline(frames);
	}
	@FXML
	private void onUpload(ActionEvent event) {
		LBSPacker pkg = new LBSPacker();
		// LED metrics are chosen from the first frame's image width and height.
		pkg.setLEDTrack(frames, LEDFrameMetricsFactory.forResolution(frames.get(0).getImage().getWidth(), frames.get(0).getImage().getHeight()));
		// The glass pane covers the window until the task reaches a finished state: cancelled,
		// succeeded or failed.
		glassPane.setVisible(true);
		WiFiSuitModel.UploadTask task = suit.get().new UploadTask(pkg.getBytes());
		suitTasksExecutor.execute(task);
		// Drops the binding left by any earlier upload before following this task's progress.
		progressBar.progressProperty().unbind();
		progressBar.progressProperty().bind(task.progressProperty());
		task.stateProperty().addListener((observable, oldValue, newValue)->{
			if(newValue==Worker.State.CANCELLED || newValue==Worker.State.SUCCEEDED || newValue==Worker.State.FAILED)
				glassPane.setVisible(false);	
		});
	}
	@FXML
	private void onSave(ActionEvent event) {
		FileChooser fc = new FileChooser();
		fc.setTitle("Export the track");
		File f = null;
		if(appProperties.containsKey("save_directory"))
			f = new File(appProperties.getProperty("save_directory"));
		if(f==null || !f.exists())
			f = new File(System.getProperty("user.home"));
		fc.setInitialDirectory(f);
		fc.getExtensionFilters().addAll(
				new ExtensionFilter("GIF", "*.gif"),
				new ExtensionFilter("LBS", "*.lbs") );
		f = fc.showSaveDialog(buttonSave.getScene().getWindow());
		if(f==null) return;
		if(f.getParent()!=null)
			appProperties.setProperty("save_directory", f.getParent());
		// try-with-resources closes the file on both paths; a failure is reported in an error
		// alert.
		try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f))) {
			// Only a name ending in .lbs gives the packed track; any other name is written as a
			// GIF.
			if(f.getName().toLowerCase().endsWith(".lbs")) {
				LBSPacker pkg = new LBSPacker();
				pkg.setLEDTrack(frames, LEDFrameMetricsFactory.forResolution(frames.get(0).getImage().getWidth(), frames.get(0).getImage().getHeight()));
				bos.write(pkg.getBytes());
			} else {
				AnimatedGifEncoder encoder = new AnimatedGifEncoder();
				encoder.start(bos);
				long t = 0;
				for(MutableFrame frame : frames) {
					// Each delay is the gap since the previous frame, starting from 0; timestamps
					// 0, 40, 100 give delays 0, 40, 60.
					encoder.setDelay((int) (frame.getTimestamp() - t));
					encoder.addFrame(frame.getOriginalImage());
					t = frame.getTimestamp();
				}
				encoder.finish();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			new Alert(Alert.AlertType.ERROR, "The track was not saved: "+ioe.getMessage()).show();
		}
	}
}
