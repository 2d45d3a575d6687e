/*
 * Tests MainActivity's network jobs against the local server: opening LoaderActivity with the
 * fetched list, the update dialog leading to an apk download and install intent, and no update
 * dialog when the installed version is current. Each test starts a new server and points the proxy
 * properties at it.
 */
package com.example.piccut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;

import com.example.loader.LoaderActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import sites.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
  HttpServer stub;

  /** Starts the stub server and points the app's sites at it through the proxy settings. */
  public static HttpServer startStub() throws IOException {
    // Port 0 lets the system choose a free port; the real one is read back for the proxy setting.
    HttpServer stub = SiteStub.start(0);
    // These are JVM-wide properties, so every later HttpURLConnection in the test, including
    // fetch, goes through the proxy.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(stub.getAddress().getPort()));
    return stub;
  }

  public static byte[] fetch(String address) throws IOException {
    // Reads through the same proxy, so the bytes match what the app receives.
    return new URL(address).openStream().readAllBytes();
  }

  @Before
  public void setUp() throws IOException {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    stub = startStub();
  }

  @After
  public void tearDown() {
    stub.stop(0);
  }

  @Test
  public void visitWebOpensGalleryWithTheSiteList() throws Exception {
    MainActivity a = MainActivityTest.start();
    a.findViewById(R.id.btn_visitweb).performClick();
    // Peeking leaves the intent in place for the get on the next line.
    MainActivityTest.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
    // 100 is the request code the visit-web button must use.
    assertEquals(100, next.requestCode);
    assertEquals(LoaderActivity.class.getName(), next.intent.getComponent().getClassName());
    assertEquals(new String(fetch("http://share.piccut.example/mv/zx.asp")),
      next.intent.getStringExtra("imgList"));
  }

  @Test
  public void olderVersionDownloadsAndInstallsTheNewerApk() throws Exception {
    MainActivity a = MainActivityTest.start();
    MainActivityTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    MainActivityTest.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
    Intent install = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The installer's file must hold exactly the bytes the server sends, which requires the server
    // to answer the same on every request.
    assertArrayEquals(fetch("http://share.piccut.example/piccut_2.apk"),
      Files.readAllBytes(Paths.get(install.getData().getPath())));
  }

  @Test
  public void currentVersionGetsNoUpdateDialog() throws Exception {
    // Matching the newest version makes the update check answer with an empty body.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
      .getInternalMutablePackageInfo("com.example.piccut").versionCode = SiteStub.NEWEST_VERSION;
    MainActivity a = MainActivityTest.start();
    // the list task runs after the update check, so the check has been answered by then
    a.findViewById(R.id.btn_visitweb).performClick();
    MainActivityTest.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      // Only progress dialogs may have appeared, so no update question was shown.
      assertTrue(d instanceof ProgressDialog);
    }
  }
}
