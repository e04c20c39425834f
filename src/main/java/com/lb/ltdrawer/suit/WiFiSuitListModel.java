/*
 * Maintains the list of suits heard on the network. A daemon thread repeatedly collects
 * advertisement broadcasts for about a second, then hands them to the JavaFX thread. That thread
 * updates known suits, adds new ones and drops any that have been silent too long, and the scanner
 * waits for this update to finish before its next window.
 */
package com.lb.ltdrawer.suit;

import com.lb.beans.ObservableArrayList;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.concurrent.Task;

/**
 * The model for a list of available WiFi-based suits.
 * The class is responsible for keeping the list
 * up-to-date and continuously scanning for new suits.
 */
public class WiFiSuitListModel {
	/**
	 * Ten seconds in nanoseconds; a suit whose last recorded activity is older than this is
	 * disconnected and removed.
	 */
	private final static long SUIT_BLACKOUT_TIME_NS = (long)10e9;
	private ObservableArrayList<WiFiSuitModel> suitList;
	private ScannerTask scanner;
	
	public WiFiSuitListModel() {
		this.suitList = new ObservableArrayList<WiFiSuitModel>();
	}
	
	public ObservableArrayList<WiFiSuitModel> suitListProperty() {
		return this.suitList;
	}
	
	public void launchTasks() {
		this.scanner = this.new ScannerTask();
		Thread scannerThread = new Thread(this.scanner);
		scannerThread.setDaemon(true);
		scannerThread.start();
	}

	private class ScannerTask extends Task<Void> {
		@Override
		protected Void call() {
			while(!this.isCancelled()) {
				try {
					scan();
				} catch(Exception ex) {
					ex.printStackTrace();
					try {
						Thread.sleep(1000);//wait a scan window before trying again
					} catch(InterruptedException ie) {}
				}
			}
			return null;
		}
		
		private synchronized void scan() throws IOException {
			List<WiFiSuit.AdvertisementBlock> ads = new ArrayList<>();
			long t0 = System.nanoTime();
			// Each receive may block up to 1000 ms, so one begun near the end of the window can
			// stretch a pass toward two seconds. Timeouts and null results from non-advertisement
			// packets are ignored.
			while((System.nanoTime() - t0) < 1.0e9) {//fixed time window for collecting broadcasts
				try {
					WiFiSuit.AdvertisementBlock ab = WiFiSuit.scan(1000);
					if(ab != null) ads.add(ab);
				}
				catch(SocketTimeoutException e) {}
			}
			// The latch holds the scanner until the FX thread has finished with ads and the list,
			// so scans and list updates never overlap.
			CountDownLatch latch = new CountDownLatch(1);
			Platform.runLater(() -> {
				//Update the suit list
				boolean isPresent;
				for(WiFiSuit.AdvertisementBlock ab : ads) {
					isPresent = false;
					for(WiFiSuitModel suit : suitList) {
						// Suits are matched by IP address, including ones added earlier in this
						// loop, so repeated advertisements from one address add it only once.
						if(suit.getIP().equals(ab.getAddress())) {
							//update the RSSI
							suit.RSSIProperty().set(ab.getRSSI());
							suit.latestActivityNanoTimeProperty().set(System.nanoTime());
							isPresent = true;
							break;
						}
					}
					if(isPresent) continue;
					try {
						WiFiSuitModel suit = new WiFiSuitModel(ab.getAddress());
						suit.isConnectedProperty().addListener((val, oldVal, newVal) -> {
							if(newVal == false) suitList.remove(suit);
						});
						suitList.add(suit);
					} catch (IOException e) {
						System.out.println("E: Connection Failed: " + e.getMessage());
					}
				}
				//Refresh the list (suit that were timed out are removed)
				long t = System.nanoTime();
				suitList.removeIf((suit) -> {
					// For example, a last activity of 5e9 ns with t at 16e9 ns gives 11e9, which
					// is over the limit, so the suit is disconnected and removed.
					if((t - suit.latestActivityNanoTimeProperty().get()) > SUIT_BLACKOUT_TIME_NS) {
						System.out.println(suit.getIP() + "  t: " + t + "-" + suit.latestActivityNanoTimeProperty().get() + " = " + (t - suit.latestActivityNanoTimeProperty().get()));
						suit.disconnect();
					}
					return (t - suit.latestActivityNanoTimeProperty().get()) > SUIT_BLACKOUT_TIME_NS;
				});
				latch.countDown();
			});
			try {
				latch.await();
			} catch(InterruptedException e) {}
		}
	}
}
