/*
 * Wraps a WiFi suit connection in JavaFX properties and runs a daemon thread that calls sync() in
 * a loop until the connection drops. UI code writes the image, the name and play requests into
 * properties or atomic flags, and sync() later pushes them to the suit, so the caller doesn't do
 * that network work itself. Replies through the two-argument send are timestamped into
 * latestActivityNanoTime on the FX thread. The inner tasks stream packed data to the suit in
 * 1024-byte chunks that carry offset prefixes.
 */
package com.lb.ltdrawer.suit;

import com.lb.beans.AsyncStringProperty;
import com.lb.io.LBSPacker;
import com.lb.suit.LEDFrameMetrics;
import com.lb.suit.LEDFrameMetricsFactory;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;

public class WiFiSuitModel extends WiFiSuit {
	
	// Properties
	private ObjectProperty<BufferedImage> image = new SimpleObjectProperty<>();
	/**
	 * Set by the image listener on every change and cleared by sync() when it draws, so several
	 * changes between draws collapse into one draw of the latest image.
	 */
	private AtomicBoolean imagePending;
	private AsyncStringProperty name = new AsyncStringProperty(null);
	/**
	 * Set when the name's pending value changes; sync() clears it before writing and sets it again
	 * if the suit reports busy, so the write is retried on the next pass.
	 */
	private AtomicBoolean namePending;
	private IntegerProperty RSSI = new SimpleIntegerProperty(-100);
	/**
	 * Wall-clock millis of the last image check; sync() only considers drawing once more than 10
	 * ms have passed, e.g. it checks at 0 and 11 ms but not at 5.
	 */
	private long tImage;
	private StringProperty IP;
	private BooleanProperty trackExists = new SimpleBooleanProperty(false);
	
	private static final int PLAYBACK_IDLE = 0;
	private static final int PLAYBACK_PLAY = 1;
	private static final int PLAYBACK_PAUSE = 2;
	private static final int PLAYBACK_STOP = 3;
	/**
	 * Holds one of the PLAYBACK_ constants; play() only ever stores PLAY here and sync() swaps it
	 * back to IDLE, so several play() calls before one pass yield a single super.play().
	 */
	private AtomicInteger playbackControls = new AtomicInteger();
	
	/**
	 * Starts true so the sync loop runs at once; it is set false through Platform.runLater, so the
	 * loop can still run a pass after disconnect() before it sees the change.
	 */
	private ReadOnlyBooleanWrapper isConnected = new ReadOnlyBooleanWrapper(true); 
	
	private Thread syncThread;
	private LongProperty latestActivityNanoTime = new SimpleLongProperty(System.nanoTime());
	private IntegerProperty errorCount = new SimpleIntegerProperty(0);
	
	public WiFiSuitModel(InetAddress addr) throws IOException {
		super(addr);
		
		IP = new SimpleStringProperty(addr.getHostAddress());
		
		imagePending = new AtomicBoolean(false);
		namePending = new AtomicBoolean(false);
		
		image.addListener((observable, oldValue, newValue) -> imagePending.set(true));
		name.pendingProperty().addListener((observable, oldValue, newValue) -> namePending.set(true));
		
		tImage = System.currentTimeMillis();
		
		playbackControls.set(PLAYBACK_IDLE);
		
		// A NakException only skips the rest of that pass; any other exception, including the
		// InterruptedException that disconnect() causes during the sleep, marks the suit
		// disconnected and ends the loop, after which close() runs.
		syncThread = new Thread(() -> {
			while(isConnected.get()) {
				try {
					sync();
					Thread.sleep(1);
				} catch(NakException ne) {
					// a rejected request is not fatal, keep syncing
				} catch(Exception e) {
					e.printStackTrace();
					Platform.runLater(() -> isConnected.set(false));
					break;
				}
			}
			close();
		});
		syncThread.setDaemon(true);
		syncThread.start();
	}
	
	public void disconnect() {
		Platform.runLater(() -> isConnected.set(false));
		syncThread.interrupt();
	}
	
	public ReadOnlyBooleanProperty isConnectedProperty() {
		return isConnected.getReadOnlyProperty();
	}
	
	public AsyncStringProperty nameProperty() {
		return name;
	}
	
	public ObjectProperty<BufferedImage> imageProperty() {
		return image;
	}
	
	public IntegerProperty RSSIProperty() {
		return RSSI;
	}
	
	public StringProperty IPProperty() {
		return IP;
	}
	
	public BooleanProperty trackExistsProperty() {
		return trackExists;
	}
	
	public LongProperty latestActivityNanoTimeProperty() {
		return latestActivityNanoTime;
	}
	
	/**
	 * Synchronized on this model, so calls through this overload run one at a time; the activity
	 * time is published only when super.send returns without throwing.
	 */
	@Override
	protected synchronized RequestBlock send(RequestBlock rb, Predicate<RequestBlock> check) throws IOException {
		RequestBlock resp = super.send(rb, check);
		long t = System.nanoTime();
		Platform.runLater(() -> latestActivityNanoTime.set(t));
		return resp;
	}
	
	@Override
	public void play() {
		playbackControls.set(PLAYBACK_PLAY);
	}
	
	public void sync() throws IOException {
		// The name is null only before the first successful read: a missing property or a null
		// reply commits an empty string so the read isn't repeated, while a busy suit aborts the
		// whole pass to retry on the next one.
		if(name.get() == null) {
			String s = null;
			try {
				s = readName();
			} catch(BusyException be) {
				return;
			} catch(NakException ne) {
				System.out.println("Read name failed: no such property.");
			}
			// The track check runs even when the name read was rejected, and its result is set on
			// the FX thread like the other observable updates.
			boolean status = checkTrack();
			Platform.runLater(() -> {
				trackExists.set(status);
			});
			name.commit(s == null ? "" : s);
		}
		
		if(playbackControls.getAndSet(PLAYBACK_IDLE) != PLAYBACK_IDLE) {
			super.play();
		}
		
		if(namePending.getAndSet(false)) {
			try {
				String s = name.pendingProperty().get();
				writeName(s);
				name.commit(s);
			} catch(BusyException be) {
				namePending.set(true);
			}
		}
		
		if(System.currentTimeMillis() - tImage > 10) {
			tImage = System.currentTimeMillis();
			if(imagePending.getAndSet(false)) {
				drawImage(image.get());
			}
		}
	}
	

	/**
	 * Uploads packed data as a start request (0x01), then chunks of up to 1024 bytes each prefixed
	 * by its 32-bit little-endian offset (0x02), then a finish request (0x03), each needing an
	 * empty reply. Cancelling stops before the next chunk and skips the finish. For example, 2500
	 * bytes go as offsets 0, 1024 and 2048 with lengths 1024, 1024 and 452.
	 */
	public class UploadTask extends Task<Void> {
		private byte[] packed;
		
		public UploadTask(byte[] packed) {
			this.packed = packed;
		}
		
		@Override
		protected Void call() throws Exception {
			send(new RequestBlock(RB_EP_FS, 0x01, null), 3, (r) -> r.getLen() == 0);
			for(int i = 0; i < packed.length; i += 1024) {
				if(isCancelled()) return null;
				int len = packed.length - i > 1024 ? 1024 : packed.length - i;
				byte[] chunk = new byte[4 + len];
				chunk[0] = (byte)(i & 0xff);
				chunk[1] = (byte)(i >> 8);
				chunk[2] = (byte)(i >> 16);
				chunk[3] = (byte)(i >> 24);
				System.arraycopy(packed, i, chunk, 4, len);
				send(new RequestBlock(RB_EP_FS, 0x02, chunk), 5, (r) -> r.getLen() == 0);
				// Reports the start offset of the chunk just sent, so progress reaches the full
				// length only in the update after the loop.
				updateProgress(i, packed.length);
			}
			updateProgress(packed.length, packed.length);
			send(new RequestBlock(RB_EP_FS, 0x03, null), 7, (r) -> r.getLen() == 0);
			return null;
		}
	}
	
	/**
	 * Packs an image into a frame for its resolution and sends it in offset-prefixed 1024-byte
	 * chunks; a null image, an unknown resolution or any send failure ends the run without
	 * reporting an error.
	 */
	public class DrawTask implements Runnable {
		private BufferedImage image;
		
		public DrawTask(BufferedImage image) {
			this.image = image;
		}
		
		@Override
		public void run() {
			System.out.println("Draw");
			if(image == null) return;
			LEDFrameMetrics metrics = LEDFrameMetricsFactory.forResolution(image.getWidth(), image.getHeight());
			if(metrics == null) return;
			byte[] packed = LBSPacker.packFrame(image, metrics);
			for(int i = 0; i < packed.length; i += 1024) {
				int len = packed.length - i > 1024 ? 1024 : packed.length - i;
				byte[] chunk = new byte[4 + len];
				chunk[0] = (byte)(i & 0xff);
				chunk[1] = (byte)(i >> 8);
				chunk[2] = (byte)(i >> 16);
				chunk[3] = (byte)(i >> 24);
				System.arraycopy(packed, i, chunk, 4, len);
				// the last chunk is marked with id 0xff
				int id = packed.length - i > 1024 ? 0 : 0xff;
				try {
					send(new RequestBlock(RB_EP_DRAW, id, chunk), 5, (r) -> r.getLen() == 0);
				} catch(Exception e) {
					return;
				}
			}
			System.out.println("Draw Done");
		}
	}
}
