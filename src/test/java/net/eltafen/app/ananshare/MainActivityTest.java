/*
 * Robolectric tests drive MainActivity and its three JavaScript bridges the way the page would,
 * then check what reaches the WebView as javascript: URLs, what lands in external storage and what
 * a local HTTP server wrote into a temporary folder. Bridges and the last loaded URL are read
 * through the static MainActivity.webView1, so they belong to the most recently set-up activity.
 * Upload tests call startSite, which points the whole JVM's HTTP proxy at that server, and
 * stopSite clears it after every test. Uploads answer from background threads, so callbacks pumps
 * the main looper until the expected calls appear.
 */
package net.eltafen.app.ananshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Toast;

import device.MediaStoreProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import site.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Each test gets a fresh empty root, and the server stores uploads in one subfolder per uid
	 * beneath it.
	 */
	@Rule
	public TemporaryFolder siteDir = new TemporaryFolder();
	/**
	 * Stays null unless startSite ran, which is why stopSite checks it.
	 */
	private HttpServer site;

	/** Starts the upload script's stand-in and points the app's HTTP at it, as the JVM's proxy. */
	private void startSite() throws Exception {
		// Port 0 lets the system pick a free port, and the real one is read back from getAddress
		// for the proxy setting.
		site = UploadServer.start(0, siteDir.getRoot());
		// With the proxy set, the app's plain HTTP requests reach this server whatever host they
		// name, so only the request path has to match the server's context.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(site.getAddress().getPort()));
	}

	@After
	public void stopSite() {
		if (site != null) site.stop(0);
		// Cleared so that later tests in the same JVM do not send HTTP to a closed port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Runs the main looper until the page has been called back count times, and returns those calls. */
	private List<String> callbacks(int count) throws Exception {
		List<String> urls = new ArrayList<String>();
		// URLs are compared by identity, not equals, so every newly loaded URL object counts as a
		// call.
		String last = lastUrl();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Gives up after 300 rounds, at most about 15 s of idle sleeping, and then returns fewer
		// than count, which the caller's assertEquals shows.
		for (int i = 0; urls.size() < count && i < 300; i++) {
			// An idle looper means background uploads haven't posted yet, so the loop sleeps
			// rather than spins.
			if (looper.isIdle()) Thread.sleep(50);
			else looper.runOneTask();
			if (lastUrl() != last) urls.add(last = lastUrl());
		}
		return urls;
	}

	private MainActivity start(boolean mounted) {
		// With false the storage state is left at the runner's default, which the tests that pass
		// false treat as having no usable storage.
		if (mounted) ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup runs create, start and resume, so the WebView and its bridges exist on return.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@SuppressWarnings("unchecked")
	private <T> T bridge(String name) {
		// The caller's declared type picks T, so a wrong name or type fails at the assignment, not
		// here.
		return (T) shadowOf(MainActivity.webView1).getJavascriptInterface(name);
	}

	private String lastUrl() {
		return shadowOf(MainActivity.webView1).getLastLoadedUrl();
	}

	private static File picture(String folder, String name) throws Exception {
		// Public DCIM and Pictures are the folders the image selector scans.
		File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
		file.getParentFile().mkdirs();
		// Four bytes, which is why the server's answers for these pictures end in " 4".
		Files.write(file.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
		return file;
	}

	/** Records about as long as given, from a microphone that plays a 440 Hz tone in real time, and returns the file. */
	private static byte[] record(RecordObject record, long millis) throws Exception {
		// Replaces the microphone source for every AudioRecord read made after this call.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int sample;

			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Writes each sample as two little-endian bytes, and an odd trailing byte is left
				// untouched; sample keeps counting across reads, so the tone stays continuous.
				for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
					// Amplitude 8000 out of 32767; at sample 25 the angle is 2π·440·25/44100 ≈
					// 1.567 rad, giving about 8000.
					short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100));
					data[i] = (byte) value;
					data[i + 1] = (byte) (value >> 8);
				}
				try {
					// 88200 bytes per second is 44100 samples of 2 bytes, so a 4096-byte read
					// sleeps 46 ms and the file grows with real time.
					Thread.sleep(size * 1000L / 88200);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		String path = record.start();
		// Recording runs on its own thread, so a real sleep sets its length.
		Thread.sleep(millis);
		record.stop();
		// The path is fixed, so each recording overwrites the last one.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Ananshare/sound.mp3").getPath(), path);
		return Files.readAllBytes(new File(path).toPath());
	}

	@Test
	public void start() {
		MainActivity activity = start(true);
		ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.mywebView));
		assertTrue(MainActivity.webView1.getSettings().getJavaScriptEnabled());
		assertEquals("http://www.app-host.example/app/", web.getLastLoadedUrl());
		assertTrue(web.getJavascriptInterface("ConfigObject") instanceof ConfigObject);
		assertTrue(web.getJavascriptInterface("RecordObject") instanceof RecordObject);
		assertTrue(web.getJavascriptInterface("PhotoObject") instanceof PhotoObject);
		// Startup makes the app folder when storage is mounted.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Ananshare").isDirectory());
	}

	@Test
	public void turningTheScreenKeepsThePageAndItsRecording() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		WebView web = MainActivity.webView1;
		// Recording starts before the turn so the test can show it survives.
		File sound = new File(((RecordObject) bridge("RecordObject")).start());
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Width and height are swapped as a real rotation would swap them.
		turned.screenWidthDp = activity.getResources().getConfiguration().screenHeightDp;
		turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
		controller.configurationChange(turned);
		// assertSame proves the activity handled the change itself instead of being recreated.
		assertSame(activity, controller.get());
		assertSame(web, MainActivity.webView1);
		((RecordObject) bridge("RecordObject")).stop();
		long length = sound.length();
		Thread.sleep(100);
		// Length is read after stop and again 100 ms later; being unchanged shows the encoder had
		// finished when stop returned, and being above zero shows the recording lasted through the
		// turn.
		assertTrue(length > 0 && sound.length() == length);
	}

	@Test
	public void configObjectTellsThePageWhatItRunsOn() {
		start(false);
		ConfigObject config = bridge("ConfigObject");
		assertEquals("android", config.getFlag());
		assertEquals("1.0", config.getVersion());
		config.alert("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void backKeyGoesBackInTheWebViewWhenItCan() {
		MainActivity activity = start(false);
		ShadowWebView web = shadowOf(MainActivity.webView1);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With no history, back must not call goBack.
		assertEquals(0, web.getGoBackInvocations());
		// Two entries give the WebView somewhere to go back to.
		web.pushEntryToHistory("http://www.app-host.example/app/");
		web.pushEntryToHistory("http://www.app-host.example/app/next");
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, web.getGoBackInvocations());
	}

	@Test
	public void recordMakesAnMp3OfTheMicrophoneAndPlaysIt() throws Exception {
		start(true);
		RecordObject record = bridge("RecordObject");
		byte[] shortOne = record(record, 200);
		byte[] longOne = record(record, 1000);
		// The first eleven bits set is the MPEG audio frame sync, so the file starts with an MP3
		// frame.
		assertEquals(0xFFE0, ((longOne[0] & 0xFF) << 8 | longOne[1] & 0xE0));
		// 800 ms more at the encoder's 128 kbit/s is about 12800 bytes, so 4000 is a loose floor.
		assertTrue(shortOne.length + " then " + longOne.length, longOne.length > shortOne.length + 4000);

		final MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
		// Gives the shadow player a 1000 ms clip with no preparation delay for the recorded file,
		// so play can start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.outputFile), new ShadowMediaPlayer.MediaInfo(1000, 0));
		record.play();
		assertTrue(player[0].isPlaying());
	}

	@Test
	public void recordWithoutStorageTellsThePageWhy() {
		start(false);
		RecordObject record = bridge("RecordObject");
		// Without storage the page gets an "Exception:" string instead of a path.
		assertTrue(record.start().startsWith("Exception:"));
	}

	@Test
	public void pickedPhotosReachThePage() throws Exception {
		MainActivity activity = start(true);
		String a = picture(Environment.DIRECTORY_DCIM, "a.jpg").getPath();
		String b = picture(Environment.DIRECTORY_PICTURES, "b.png").getPath();
		PhotoObject photo = bridge("PhotoObject");
		// Single mode asks for at most one picture, with select_count_mode 0.
		photo.pickPhoto(true);
		Intent single = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(1, single.getIntExtra("max_select_count", 0));
		assertEquals(0, single.getIntExtra("select_count_mode", 1));

		photo.pickPhoto();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, pick.requestCode);
		assertEquals(MultiImageSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(9, pick.intent.getIntExtra("max_select_count", 0));
		MultiImageSelectorActivity selector = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick.intent).setup().get();
		ListView list = selector.findViewById(android.R.id.list);
		assertEquals(2, list.getCount());
		// Checking positions 0 and 1 returns paths in listing order, DCIM before Pictures, hence a
		// then b.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		selector.findViewById(android.R.id.button1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());

		// Hands the selector's result to MainActivity as its activity result for request 1.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
		assertEquals(a + "||" + b, ((AppData) activity.getApplication()).getLocpics());
		// JSONObject.quote turns the joined paths into a JavaScript string literal.
		assertEquals("javascript:Callback_pickPhoto(" + JSONObject.quote(a + "||" + b) + ")", lastUrl());
	}

	@Test
	public void takenPhotoReachesThePage() throws Exception {
		MainActivity activity = start(true);
		// The camera step asks the media store to turn its file Uri into a media-store one, and
		// the registered provider answers that.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		PhotoObject photo = bridge("PhotoObject");
		photo.takePhoto();
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(2, camera.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Ananshare"), shot.getParentFile());
		// Fourteen digits, an underscore, more digits, then .jpg.
		assertTrue(shot.getName(), shot.getName().matches("\\d{14}_\\d+\\.jpg"));
		Files.write(shot.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});

		// Null data: the camera writes to EXTRA_OUTPUT, so the activity must use the path it gave
		// out.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals("javascript:Callback_takePhoto('" + shot.getPath() + "')", lastUrl());
	}

	@Test
	public void recordingUploadReachesTheSiteAndItsAnswerThePage() throws Exception {
		start(true);
		startSite();
		RecordObject record = bridge("RecordObject");
		byte[] sound = record(record, 200);
		// The space in the uid has to survive encoding for the file to land in folder "ann lee".
		record.upload("1", "ann lee", "p&w");
		// The server answers with the byte count it stored, so matching sound.length proves the
		// whole file went up.
		assertEquals(Arrays.asList("javascript:uploadCallback_Record(\"stored sound.mp3 " + sound.length + "\")"), callbacks(1));
		assertArrayEquals(sound, Files.readAllBytes(new File(siteDir.getRoot(), "ann lee/sound.mp3").toPath()));
	}

	@Test
	public void uploadWithNoSiteTellsThePageWhy() throws Exception {
		start(true);
		startSite();
		// The proxy properties still name the closed port, so the connection fails and the page
		// gets the IOException text.
		site.stop(0);
		RecordObject record = bridge("RecordObject");
		record(record, 100);
		record.upload("1", "kid", "pw");
		assertTrue(callbacks(1).get(0).startsWith("javascript:uploadCallback_Record(\"IOException:"));
	}

	@Test
	public void takenPhotoUploadsAndOtherFilesDoNot() throws Exception {
		MainActivity activity = start(true);
		startSite();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		PhotoObject photo = bridge("PhotoObject");
		photo.upload(picture(Environment.DIRECTORY_DCIM, "other.jpg").getPath(), "1", "1", "kid", "pw");
		// A path that is not the taken photo sends nothing and leaves the result empty.
		assertEquals("", photo.getResult());

		photo.takePhoto();
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(shot.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
		// With an empty path after takePhoto the taken shot is sent; "7" comes back as the
		// callback's second argument, and the non-ASCII uid must reach the server intact.
		photo.upload("", "7", "1", "小明", "pw");
		String answer = "stored " + shot.getName() + " 4";
		assertEquals(Arrays.asList("javascript:uploadCallback_Photo(\"" + answer + "\", \"7\")"), callbacks(1));
		assertEquals(answer, photo.getResult());
		// Exactly one file, the shot, must be in that uid's folder.
		assertEquals(Arrays.asList(shot.getName()), Arrays.asList(new File(siteDir.getRoot(), "小明").list()));
	}

	@Test
	public void bulkUploadSendsEveryPickedPhoto() throws Exception {
		MainActivity activity = start(true);
		startSite();
		PhotoObject photo = bridge("PhotoObject");
		photo.pickPhoto();
		ArrayList<String> picked = new ArrayList<String>(Arrays.asList(picture(Environment.DIRECTORY_DCIM, "a.jpg").getPath(),
				picture(Environment.DIRECTORY_PICTURES, "ann's.png").getPath()));
		// The selector's result is built by hand rather than by running the selector.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("select_result", picked));
		photo.upload_bulk("1", "kid", "pw");
		List<String> answers = callbacks(2);
		// The two uploads can finish in either order, so answers are sorted; each one's second
		// argument is the picture's position in picked.
		Collections.sort(answers);
		assertEquals(Arrays.asList("javascript:uploadCallback_Photo(\"stored a.jpg 4\", \"0\")",
				"javascript:uploadCallback_Photo(\"stored ann's.png 4\", \"1\")"), answers);
	}
}
