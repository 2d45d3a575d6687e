/*
 * Runs MainActivity under Robolectric with external storage mounted. The tests cover cutting the
 * default picture into eight pieces, cropping a picked picture, saving, sharing, the exit menu,
 * answering another app's picture request, and Upload returning a saved piece. waitFor is shared
 * with the other test classes for work that finishes on background threads.
 */
package com.example.piccut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TableRow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** Runs the main looper until the condition holds, as background tasks finish. */
  public static void waitFor(BooleanSupplier done) throws InterruptedException {
    // At most 200 rounds of idling plus a 50 ms sleep, roughly ten seconds, before the final
    // assert fails.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertTrue(done.getAsBoolean());
  }

  static Bitmap piece(MyImgBtn btn) {
    return ((BitmapDrawable) btn.getBackground()).getBitmap();
  }

  @Before
  public void mountSdCard() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  /** Starts MainActivity as the launcher does. */
  static MainActivity start() {
    // The launch intent from the package manager gives the activity the start a launcher would.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("com.example.piccut");
    return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
  }

  @Test
  public void startShowsDefaultPictureCutInEightSizedPieces() {
    MainActivity a = start();
    Bitmap whole = ((BitmapDrawable) a.getResources().getDrawable(R.drawable.sj_15)).getBitmap();
    for (int i = 0; i < 8; i++) {
      // The eight piece buttons have consecutive ids starting at img_0_0.
      MyImgBtn btn = (MyImgBtn) a.findViewById(R.id.img_0_0 + i);
      assertEquals(i, btn.getIndex());
      assertEquals(MainActivity.imgwh, btn.getLayoutParams().width);
      // Two rows of four: each piece is a quarter of the width and half of the height.
      assertEquals(whole.getWidth() / 4, piece(btn).getWidth());
      assertEquals(whole.getHeight() / 2, piece(btn).getHeight());
      assertEquals(whole.getPixel(0, 0), piece(btn).getPixel(0, 0));
    }
    assertTrue(MainActivity.imgwh > 0);
    int[] buttons = { R.id.btn_selpic, R.id.btn_save, R.id.btn_visitweb, R.id.btn_share };
    for (int id : buttons) {
      TableRow.LayoutParams lp = (TableRow.LayoutParams) a.findViewById(id).getLayoutParams();
      // For example sw 480 and ispaceh 10 give (480 - 40) / 2 = 220.
      assertEquals((MainActivity.sw - MainActivity.ispaceh * 4) / 2, lp.width);
    }
  }

  @Test
  public void selectedPictureIsCroppedAndCut() throws Exception {
    MainActivity a = start();
    a.findViewById(R.id.btn_selpic).performClick();
    Intent pick = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
      new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    Intent crop = shadowOf(a).getNextStartedActivity();
    assertEquals("com.android.camera.action.CROP", crop.getAction());
    Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals(new File(Environment.getExternalStorageDirectory(), "piccut_temp.png").getPath(),
      out.getPath());
    // the test plays the crop app: a 2:1 picture whose eight cells differ
    Bitmap cropped = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
    for (int x = 0; x < 80; x++)
      for (int y = 0; y < 40; y++)
        cropped.setPixel(x, y, Color.rgb(x / 20 * 60, y / 20 * 200, 90));
    FileOutputStream fos = new FileOutputStream(out.getPath());
    cropped.compress(Bitmap.CompressFormat.PNG, 100, fos);
    fos.close();
    // No data comes back because the crop result is read from the output file.
    shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
    for (int i = 0; i < 8; i++) {
      Bitmap p = piece(a.myImgBtns[i]);
      assertEquals(20, p.getWidth());
      // Piece i is cell column i % 4, row i / 4: i = 6 expects rgb(120, 200, 90), sampled at the
      // middle of the piece.
      assertEquals(Color.rgb(i % 4 * 60, i / 4 * 200, 90), p.getPixel(10, 10));
    }
  }

  @Test
  public void saveStoresPiecesOnlyAfterACut() throws Exception {
    MainActivity a = start();
    // The pick is started but never answered, so no cut has happened before saving.
    a.findViewById(R.id.btn_selpic).performClick();
    a.findViewById(R.id.btn_save).performClick();
    // One idle is enough, since a refused save gives no toast to wait for.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(new File(a.imgPath[0]).exists());

    a = start();
    a.findViewById(R.id.btn_save).performClick();
    waitFor(() -> "图片已保存，赶快去上传吧！".equals(ShadowToast.getTextOfLatestToast()));
    // The saved set counter goes from its default 0 to 1.
    assertEquals(1, a.getSharedPreferences("Piccut", Activity.MODE_PRIVATE).getInt("picIndex", 0));
    for (int i = 0; i < 8; i++) {
      Bitmap saved = BitmapFactory.decodeFile(a.imgPath[i]);
      assertEquals(piece(a.myImgBtns[i]).getPixel(0, 0), saved.getPixel(0, 0));
    }
  }

  @Test
  public void shareOpensUploadPage() {
    MainActivity a = start();
    a.findViewById(R.id.btn_share).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("http://share.piccut.example/tu/muti/index.asp", view.getDataString());
  }

  @Test
  public void menuExitFinishes() {
    MainActivity a = start();
    RoboMenu menu = new RoboMenu(a);
    assertTrue(a.onCreateOptionsMenu(menu));
    // featureId 0 is the options panel.
    a.onMenuItemSelected(0, menu.findItem(R.id.menu_exit));
    assertTrue(a.isFinishing());
  }

  @Test
  public void pickModeReturnsTappedPiecePath() {
    // An image GET_CONTENT request is how another app asks this one for a picture.
    MainActivity a = Robolectric.buildActivity(MainActivity.class,
      new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")).setup().get();
    a.myImgBtns[5].performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    // a file URI, which the asking app can open
    assertEquals("file://" + a.imgPath[5], shadowOf(a).getResultIntent().getDataString());
    assertTrue(a.isFinishing());
  }

  @Test
  public void uploadHandsBackTheLastSetsFirstPiece() {
    // With picIndex 3 saved, every button must return the same path, built from set 2 and piece 0.
    start().getSharedPreferences("Piccut", Activity.MODE_PRIVATE).edit().putInt("picIndex", 3).commit();
    Upload u = Robolectric.buildActivity(Upload.class).setup().get();
    for (int i = 0; i < 8; i++) {
      MyImgBtn btn = (MyImgBtn) u.findViewById(R.id.up_img_0_0 + i);
      assertEquals(MainActivity.imgwh, btn.getLayoutParams().height);
      btn.performClick();
      assertEquals(Activity.RESULT_OK, shadowOf(u).getResultCode());
      assertEquals("file://" + Environment.getExternalStorageDirectory() + "/PiccutPiccut_2_0",
        shadowOf(u).getResultIntent().getDataString());
    }
  }
}
