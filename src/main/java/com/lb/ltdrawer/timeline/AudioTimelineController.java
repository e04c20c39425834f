/*
 * Lets the user pick an MP3 file and remembers its folder in the properties given to
 * setAppProperties. It then decodes the file to 16-bit signed little-endian PCM and prints a
 * decimated waveform of the first channel, with time in milliseconds against amplitude.
 */
package com.lb.ltdrawer.timeline;

import java.io.File;
import java.util.Properties;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.stage.FileChooser;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AudioTimelineController {
	
	@FXML private Node rootNode;
	
	private Properties appProperties = new Properties();
	
	public void setAppProperties(Properties properties) {
		appProperties = properties;
	}
	
	@FXML
	private void onOpen(ActionEvent event) {
		FileChooser fc = new FileChooser();
		fc.setTitle("Open Audio file");
		File f = null;
		// Falls back to the home directory when no folder is stored or the stored one no longer
		// exists.
		if(appProperties.containsKey("audio_directory")) {
			f = new File(appProperties.getProperty("audio_directory"));
		}
		if(f == null || !f.exists()) {
			f = new File(System.getProperty("user.home"));
		}
		fc.setInitialDirectory(f);
		fc.getExtensionFilters().addAll(
			new FileChooser.ExtensionFilter("MP3", "*.mp3")
		);
		f = fc.showOpenDialog(rootNode.getScene().getWindow());
		if(f == null) return;
		if(f.getParent() != null) {
			appProperties.setProperty("audio_directory", f.getParent());
		}
		
		try(
			AudioInputStream source_ais = AudioSystem.getAudioInputStream(f);
		) {
			AudioFormat source_af = source_ais.getFormat();
			AudioFormat normalized_af = new AudioFormat(
					AudioFormat.Encoding.PCM_SIGNED,
					source_af.getSampleRate(),
					16,
					source_af.getChannels(),
					source_af.getChannels() * 2,
					source_af.getSampleRate(),
					false
			);
			
			AudioInputStream normalized_ais = AudioSystem.getAudioInputStream(normalized_af, source_ais);
			
			// Keeps about one sample per millisecond: at 44100 Hz the step is floor(44.1) = 44
			// frames, and each step advances x by 44*1000/44100, about 0.998 ms.
			int decimation_step = (int) Math.floor(normalized_af.getFrameRate() / 1000);
			double decimation_interval_ms = decimation_step * 1000 / normalized_af.getFrameRate();
			int len;
			// Holds one second of frames, e.g. 44100 frames of 4 bytes each, or 176400 bytes, for
			// stereo.
			byte[] buf = new byte[(int) normalized_af.getFrameRate() * normalized_af.getFrameSize()];
			int frame_offset = 0;
			double x = 0;
			while((len = normalized_ais.read(buf, 0, buf.length)) > 0) {
				int frame_cnt = len / normalized_af.getFrameSize();
				System.out.println("len = " + len + " frame_cnt = " + frame_cnt + " frame_offset = " + frame_offset + "  alloc: " + buf.length);
				int frame = frame_offset;
				for(; frame < frame_cnt; frame += decimation_step) {
					int ch0_idx = frame * normalized_af.getFrameSize();
					// 16-bit little-endian sample of the first channel, normalized
					double y = ((buf[ch0_idx] & 0xff) | (buf[ch0_idx + 1] << 8)) / 32767.0;
					x += decimation_interval_ms;
					System.out.println("X: " + x + "; Y: " + y);
				}
				// Carries the overshoot into the next read so the step spacing continues across
				// buffers: with 44100 frames read, the loop stops at frame 44132, so the next
				// buffer starts at frame 32.
				frame_offset = frame - frame_cnt;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

	}
}
