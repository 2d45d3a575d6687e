/*
 * Exercises LoaderActivity against the local HTTP server from WebJobsTest.startStub. The activity
 * gets the same list text the server sends for the main category. The tests cover row pictures and
 * their file cache, cached display during a fling, category buttons, downloading a group's eight
 * pieces, and clearing the caches when the activity is destroyed.
 */
package com.example.loader;

import static com.example.piccut.MainActivityTest.waitFor;
import static com.example.piccut.WebJobsTest.fetch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.piccut.R;
import com.example.piccut.WebJobsTest;
import com.example.utils.FileManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoaderActivityTest {
  static final String GROUP_1 = "http://img.gallery.example/mv/pic_1.png";
  static final String GROUP_2 = "http://img.gallery.example/mv/pic_2.png";

  HttpServer stub;
  ActivityController<LoaderActivity> controller;
  LoaderActivity a;
  ListView list;

  @Before
  public void setUp() throws IOException {
    // Mounted before the activity is built, so any storage check it makes sees external storage.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    stub = WebJobsTest.startStub();
    // the list as the share site sends it to MainActivity
    String imgList = new String(fetch("http://share.piccut.example/mv/zx.asp"));
    controller = Robolectric.buildActivity(LoaderActivity.class,
      new Intent().putExtra("imgList", imgList)).setup();
    a = controller.get();
    list = (ListView) a.findViewById(R.id.main_lv_list);
  }

  @After
  public void tearDown() {
    stub.stop(0);
  }

  static Bitmap decode(byte[] png) {
    return BitmapFactory.decodeByteArray(png, 0, png.length);
  }

  ImageView rowImage(int position) {
    // A null convertView forces a fresh row and a fresh DisplayImage call, which finds the picture
    // in memory once it has loaded.
    return (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.iv_image);
  }

  Bitmap shown(ImageView iv) throws InterruptedException {
    // waitFor idles the main looper, which runs the bitmap posted by the loader's Handler.
    waitFor(() -> iv.getDrawable() != null);
    return ((BitmapDrawable) iv.getDrawable()).getBitmap();
  }

  @Test
  public void listShowsEachGroupsPictureThenFromCache() throws Exception {
    assertEquals(2, list.getAdapter().getCount());
    assertEquals(decode(fetch(GROUP_2)).getPixel(150, 150), shown(rowImage(1)).getPixel(150, 150));
    // One file per group address, so two files means both rows' downloads have finished.
    waitFor(() -> new File(FileManager.getSaveFilePath()).list().length == 2);

    // a fling shows cached pictures at once: the stub is gone, they still show
    stub.stop(0);
    // With the server gone, a drawable can only come from the memory cache.
    a.mScrollListener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
    assertNotNull(rowImage(0).getDrawable());
    assertNotNull(rowImage(1).getDrawable());
  }

  @Test
  public void categoryButtonsReplaceTheListUnlessTheReplyIsEmpty() throws Exception {
    a.findViewById(R.id.btn_weimei).performClick();
    waitFor(() -> list.getAdapter().getCount() == 1);
    // The item keeps the space that follows each address in the server's reply.
    assertEquals("http://img.gallery.example/wm/pic_3.png ", list.getAdapter().getItem(0));

    Object kept = list.getAdapter();
    a.findViewById(R.id.btn_love).performClick();
    // An empty reply must leave the current adapter in place once the progress dialog closes.
    waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    assertSame(kept, list.getAdapter());
  }

  @Test
  public void downloadStoresTheGroupsEightPieces() throws Exception {
    // Position 1 is the second group.
    list.performItemClick(null, 1, 1);
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("确定下载该组图？", shadowOf(ask).getTitle());
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
    for (int i = 0; i < 8; i++) {
      // Piece i is row i / 4 + 1 and column i % 4 + 1: i = 5 asks for pic_2_2_2.png.
      Bitmap piece = decode(fetch(GROUP_2.replace(".png", "_" + (i / 4 + 1) + "_" + (i % 4 + 1) + ".png")));
      Bitmap saved = BitmapFactory.decodeFile(
        Environment.getExternalStorageDirectory() + "/Piccut/Piccut_" + i + ".png");
      assertEquals(piece.getPixel(50, 50), saved.getPixel(50, 50));
    }
  }

  @Test
  public void leavingClearsTheImageCaches() throws Exception {
    shown(rowImage(0));
    // Destroying the activity must empty the file cache and the memory cache.
    controller.pause().stop().destroy();
    assertEquals(0, new File(FileManager.getSaveFilePath()).list().length);
    // The address plus a space matches the list item, so a memory hit would show here; null proves
    // the memory cache is empty.
    ImageView iv = new ImageView(a);
    ((LoaderAdapter) list.getAdapter()).getImageLoader().DisplayImage(GROUP_1 + " ", iv, true);
    assertNull(iv.getDrawable());
  }
}
