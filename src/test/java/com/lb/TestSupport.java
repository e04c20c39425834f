package com.lb;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/** What the tests share: the JavaFX toolkit, clicks, waits, and suit stand-ins. */
public class TestSupport {
	
	/**
	 * Platform.startup throws IllegalStateException once the toolkit runs, so every test class may
	 * call this. Implicit exit is off so that closing the last window does not end the toolkit
	 * that later tests still use.
	 */
	public static void startFx() {
		try {
			Platform.startup(() -> {});
		} catch(IllegalStateException alreadyStarted) {
		}
		Platform.setImplicitExit(false);
	}
	
	/** Runs a call on the JavaFX application thread and waits for its result. */
	public static <T> T onFx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		// A call that fails arrives as an ExecutionException; a stuck FX thread fails the test
		// after 20 s instead of hanging the run.
		return task.get(20, TimeUnit.SECONDS);
	}
	
	/** Polls a condition on the JavaFX application thread until it holds. */
	public static void await(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		// The condition runs on the FX thread, so it may read nodes and properties. It is always
		// checked at least once, and the test fails only after a check that comes after the
		// deadline.
		while(!TestSupport.onFx(condition)) {
			if(System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}
	
	/** A primary-button click, with the click count of a single or a double click. */
	public static void click(Node node, int clickCount) {
		// Only MOUSE_CLICKED is fired, with no press or release, and with the primary button
		// marked as down.
		node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, clickCount,
				false, false, false, false, true, false, false, false, false, false, null));
	}
	
	/** The suit stand-in of stubs/, run as the README says, in a working directory of its own. */
	public static class Suit implements AutoCloseable {
		/**
		 * Synchronized because the reader thread adds lines while the test and FX threads read
		 * them.
		 */
		public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
		private final String address;
		private final Path dir;
		private final Process process;
		
		public Suit(String address, String name, int rssi) throws Exception {
			this.address = address;
			this.dir = Files.createTempDirectory("suit");
			String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
			this.process = new ProcessBuilder(java, new File("stubs/WiFiSuitStub.java").getAbsolutePath(), address, name, "" + rssi)
					.directory(this.dir.toFile()).redirectErrorStream(true).start();
			Thread reader = new Thread(() -> {
				try(BufferedReader in = new BufferedReader(new InputStreamReader(this.process.getInputStream()))) {
					for(String line; (line = in.readLine()) != null; ) this.lines.add(line);
				} catch(Exception e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
			TestSupport.await("the stand-in to start", 60000, () -> !this.lines.isEmpty());
		}
		
		/** The file that the stand-in keeps, ADDRESS-frame.bin or ADDRESS-track.lbs, or null. */
		public byte[] file(String suffix) throws Exception {
			Path p = this.dir.resolve(this.address + suffix);
			return Files.exists(p) ? Files.readAllBytes(p) : null;
		}
		
		@Override
		public void close() throws Exception {
			// Waiting for the exit means the process has ended before close returns.
			this.process.destroy();
			this.process.waitFor();
		}
	}
}
