/*
 * Stand-in for the library com.czt.mp3recorder (not served by Maven Central), with only what this app calls:
 * MP3Recorder(File), start() and stop() (which does nothing when it isn't recording). It reads 16-bit mono PCM from
 * the microphone (android.media.AudioRecord) on a thread and encodes it to MP3 into the file with jump3r's LameEncoder.
 */
package com.czt.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP3Recorder {
	private static final int SAMPLE_RATE = 44100;
	private final File mFile;
	private AudioRecord mAudioRecord;
	private Thread mThread;
	private volatile boolean mRecording;

	public MP3Recorder(File file) {
		mFile = file;
	}

	public void start() throws IOException {
		final FileOutputStream out = new FileOutputStream(mFile);
		final LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
				128, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, encoder.getPCMBufferSize()));
		mAudioRecord.startRecording();
		mRecording = true;
		mThread = new Thread(new Runnable() {
			public void run() {
				byte[] pcm = new byte[encoder.getPCMBufferSize()];
				byte[] mp3 = new byte[encoder.getMP3BufferSize()];
				try (FileOutputStream stream = out) {
					while (mRecording) {
						int len = mAudioRecord.read(pcm, 0, pcm.length);
						if (len > 0) stream.write(mp3, 0, encoder.encodeBuffer(pcm, 0, len, mp3));
					}
					stream.write(mp3, 0, encoder.encodeFinish(mp3));
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					encoder.close();
				}
			}
		});
		mThread.start();
	}

	public void stop() {
		if (mThread == null) return;
		mRecording = false;
		try {
			mThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mThread = null;
		mAudioRecord.stop();
		mAudioRecord.release();
	}
}
