package net.eltafen.app.ananshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity start(boolean mounted) {
		if (mounted) ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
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
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Ananshare").isDirectory());
	}

	@Test
	public void configObjectTellsThePageWhatItRunsOn() {
		start(false);
		ConfigObject config = (ConfigObject) shadowOf(MainActivity.webView1).getJavascriptInterface("ConfigObject");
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
		assertEquals(0, web.getGoBackInvocations());
		web.pushEntryToHistory("http://www.app-host.example/app/");
		web.pushEntryToHistory("http://www.app-host.example/app/next");
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, web.getGoBackInvocations());
	}
}
