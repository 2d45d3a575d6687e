/*
 * Lets the user pick a gallery image, crop it through the system crop activity to a 2:1 PNG in a
 * temp file, slice it into a 2-row by 4-column grid shown on eight image buttons, and save the
 * eight tiles as numbered PNGs in a Piccut folder on external storage. onCreate wires the buttons
 * and calls init, which fixes the grid size, binds the tile buttons through updateview and starts
 * a background update check. Picking and cropping are chained through onActivityResult: the pick
 * result starts the crop with imageUri as its output, and the crop result decodes that file and
 * cuts it. When the activity is launched with a pick or get-content action, tapping a tile returns
 * that tile's saved file URI to the caller.
 */
package com.example.piccut;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.example.loader.LoaderActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends Activity {
  /**
   * Request codes that onActivityResult switches on; the loader screen uses the literal code 100.
   */
  static final int RESULT_LOAD_IMAGE = 1;
  static final int RESULT_CUT_IMAGE = 3;
  /**
   * Reassigned by storeInSD on every save.
   */
  static String FILE_DIR = ""; // 分割图片保存路径
  private static String IMAGE_FILE_LOCATION;

  /**
   * Screen size in pixels, set by getScreen before any button sizing reads it.
   */
  public static int sw;
  public static int sh;

  /**
   * imgwh is the side of each square tile button and ispaceh the margin on each of its sides; see
   * getScreen for how both are derived.
   */
  public static int imgwh;
  public static int ispaceh;

  /**
   * File URI of the temp crop target; it is set when a pick result arrives and read when the crop
   * result arrives.
   */
  Uri imageUri;

  Button BtnSelPic;
  Button BtnSavePic;
  Button BtnVisitWeb;

  Button BtnShare;

  SharedPreferences preferences;
  /**
   * Tiles from the last cut, indexed [row][column]; ToCut saves these, so they are only meaningful
   * once cut has set isCanSave.
   */
  Bitmap[][] img;

  // 图片存放的起始ID
  int myimgbtnindexstart0 = R.id.img_0_0;
  /**
   * updateview adds 0 to 7 to these IDs, so each set of eight tile IDs must be consecutive in the
   * generated resource class.
   */
  int myimgbtnindexstart1 = R.id.img_1_0;
  // 行
  int row = 0;
  // 列
  int column = 0;

  // 控件数组
  List<Button> ListBtn;
  // 图片存放数组
  MyImgBtn[] myImgBtns;

  // 是否可以保存
  boolean isCanSave = false;

  /**
   * Absolute paths of the saved tiles Piccut_0 to Piccut_7, filled in init and read by picClick
   * and ShowImgBtn.
   */
  public String[] imgPath = new String[8];
  private UpdateManager mUpdateManager;
  /**
   * Sent to the update server; it stays null if the package lookup in init throws.
   */
  String versionCode;

  public static String RequestUrl = "http://share.piccut.example/rjgx.asp";

  public static Pattern pattern = Pattern
    .compile("http://[\\S\\.]+[:\\d]?[/\\S]+\\??[\\S=\\S&?]+[^\u4e00-\u9fa5]");

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    isPickIntent();
    // Must run before init, because updateview and init size the buttons from sw, imgwh and
    // ispaceh.
    getScreen();
    // One slot per tile of the 2x4 grid; updateview(0) fills them.
    myImgBtns = new MyImgBtn[8];

    preferences = getSharedPreferences("Piccut", MODE_PRIVATE);

    if (!isSdcardExist()) {
      Toast.makeText(MainActivity.this, "SD卡不存在,请插入SDcard", Toast.LENGTH_SHORT)
        .show();
      finish();
    }

    ListBtn = new ArrayList<Button>();
    // 初始化按钮
    BtnSelPic = (Button) findViewById(R.id.btn_selpic);
    BtnSelPic.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Saving stays disabled until the new image has been cropped and cut; cut sets the flag
        // back to true.
        isCanSave = false;
        Intent intent_selpic = new Intent(Intent.ACTION_PICK,
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent_selpic, RESULT_LOAD_IMAGE);
      }
    });

    BtnSavePic = (Button) findViewById(R.id.btn_save);
    BtnSavePic.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Taps are ignored until a cut has produced tiles, so ToCut never reads an empty img.
        if (isCanSave) {
          ToCut toCut = new ToCut();
          toCut.execute("cut");
        }
      }
    });

    // 获取网络图片列表
    BtnVisitWeb = (Button) findViewById(R.id.btn_visitweb);
    BtnVisitWeb.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // On success the task opens LoaderActivity with request code 100; when that returns,
        // onActivityResult reloads the tiles from the saved files.
        getImgList imgList = new getImgList(MainActivity.this);
        imgList.execute("http://share.piccut.example/mv/zx.asp");
      }
    });

    // 分享按钮
    BtnShare = (Button) findViewById(R.id.btn_share);
    BtnShare.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        new AlertDialog.Builder(MainActivity.this)
          .setTitle("上传分享")
          .setMessage(
            "作者:示例作者\n"
              + "八图迷交流QQ群:12345678\n"
              + "如果你有好看的图片请点击下面【我要上传】分享给大家下载！")
          .setPositiveButton("我要上传", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              Uri u = Uri.parse("http://share.piccut.example/tu/muti/index.asp");
              Intent intent = new Intent(Intent.ACTION_VIEW, u);
              startActivity(intent);
            }
          }).setNegativeButton("取消上传", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
          }).show();
      }
    });

    // Collected so init can give all four action buttons the same layout params.
    ListBtn.add(BtnSelPic);
    ListBtn.add(BtnSavePic);
    ListBtn.add(BtnVisitWeb);
    ListBtn.add(BtnShare);
    // 初始化对象
    init();
  }

  /**
   * Splits the width into four columns, each holding a tile plus two margins. Example with sw 480:
   * column 120, ispaceh 120/15 = 8 then halved to 4, imgwh 120/15*14 = 112, and 112 + 2*4 = 120
   * fills the column. Integer division can leave a few pixels unused.
   */
  void getScreen() {
    sw = getWindowManager().getDefaultDisplay().getWidth();
    sh = getWindowManager().getDefaultDisplay().getHeight();
    imgwh = sw / 4;
    ispaceh = imgwh / 15;
    ispaceh /= 2;
    imgwh = imgwh / 15 * 14;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_main, menu);
    return true;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    switch (item.getItemId()) {
    case R.id.menu_exit:
      finish();
      break;
    }
    return super.onMenuItemSelected(featureId, item);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    // The temp file is created if missing, ignoring failure, and imageUri is set on every pick
    // result, even a cancelled one.
    case RESULT_LOAD_IMAGE:
      File file = new File(Environment.getExternalStorageDirectory().toString());
      File imageFile = new File(file, "piccut_temp.png");
      if (!imageFile.exists()) {
        try {
          imageFile.createNewFile();
        } catch (Exception ex) {
        }
      }

      imageUri = Uri.parse("file://" + imageFile.getPath());
      // 取消选择时没有返回数据
      if (data != null) {
        startPhotoZoom(data.getData());
      }
      break;
    case RESULT_CUT_IMAGE:
      // The crop wrote its PNG into imageUri; if decoding yields null the grid is left unchanged.
      if (imageUri != null && resultCode == RESULT_OK) {
        Bitmap bitmap = decodeUriAsBitmap(imageUri);
        if (bitmap != null) {
          setPicToView(bitmap);
        }
      }
      break;
    // Code 100 comes from getImgList; the tiles are reloaded whatever resultCode the loader
    // returned.
    case 100:
      ShowImgBtn();
      break;
    default:
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /*
   * 图片分割
   */
  void cut(Bitmap PicOrg, final int row, final int column) {
    // Tile size uses integer division, so leftover pixels on the right and bottom are dropped; a
    // 1200x600 crop gives 300x300 tiles. Buttons are filled row-major as i*column+j, so row 1,
    // column 2 lands on button 6, and row*column must not exceed the eight slots of myImgBtns.
    img = new Bitmap[row][column];
    int pw = PicOrg.getWidth() / column;
    int ph = PicOrg.getHeight() / row;

    for (int i = 0; i < row; i++)
      for (int j = 0; j < column; j++) {
        img[i][j] = Bitmap.createBitmap(PicOrg, j * pw, i * ph, pw, ph);
        myImgBtns[i * column + j].setBackgroundDrawable(new BitmapDrawable(
          img[i][j]));
      }
    isCanSave = true;
  }

  /*
   * 分割的图片保存到SD卡
   */
  public static boolean storeInSD(Bitmap bitmap, String name) {

    // Returns false when storage is not mounted or the write throws. An existing file of the same
    // name is overwritten, since FileOutputStream truncates it.
    if (isSdcardExist()) {

      FILE_DIR = Environment.getExternalStorageDirectory().toString()
        + "/Piccut";
      File file = new File(FILE_DIR);

      if (!file.exists()) {
        // mkdir creates only the last level and its result is not checked; if the folder is
        // missing, the write below throws and false is returned.
        file.mkdir();
      }

      File imageFile = new File(file, name + ".png");

      try {
        imageFile.createNewFile();
        FileOutputStream fos = new FileOutputStream(imageFile);
        // PNG is lossless, so the quality argument of 50 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
        fos.flush();
        fos.close();
        return true;
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return false;
  }

  /*
   * 判断SdCard是否存在
   */
  public static boolean isSdcardExist() {
    return Environment.getExternalStorageState().equals(
      Environment.MEDIA_MOUNTED);
  }

  public void startPhotoZoom(Uri uri) {
    // Asks for a 2:1 crop scaled to 1200x600 and written as PNG to imageUri instead of being
    // returned in the intent, so the crop result carries no bitmap and onActivityResult reads the
    // file. 1200x600 splits evenly into eight 300x300 tiles.
    Intent intent = new Intent("com.android.camera.action.CROP");
    intent.setDataAndType(uri, "image/*");
    // 设置裁剪
    intent.putExtra("crop", "true");
    // aspectX aspectY 是宽高的比例
    intent.putExtra("aspectX", 2);
    intent.putExtra("aspectY", 1);
    intent.putExtra("outputX", 1200);
    intent.putExtra("outputY", 600);
    intent.putExtra("scale", true);
    intent.putExtra("return-data", false);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
    intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
    intent.putExtra("noFaceDetection", true); // no face detection
    startActivityForResult(intent, RESULT_CUT_IMAGE);
  }

  /**
   * 分割裁剪之后的图片
   * 
   * @param bitmap
   */
  private void setPicToView(Bitmap bitmap) {
    cut(bitmap, row, column);
  }

  void updateview(int style) {

    for (int i = 0; i < 8; i++) {
      switch (style) {
      case 0:
        // Only the first set of tiles gets an index and, in pick mode, a picClick listener, so
        // only these can return a file to a caller.
        myImgBtns[i] = (MyImgBtn) findViewById(myimgbtnindexstart0 + i);
        myImgBtns[i].setIndex(i);
        if (isPickIntent()) {
          myImgBtns[i].setOnClickListener(new picClick());
        }

        break;
      case 1:
        myImgBtns[i] = (MyImgBtn) findViewById(myimgbtnindexstart1 + i);
        break;
      default:
        break;
      }
      // The params object is changed in place to a square of imgwh with ispaceh margins; the cast
      // assumes every tile sits in a LinearLayout.
      LinearLayout.LayoutParams Lp_btn = (LinearLayout.LayoutParams) myImgBtns[i]
        .getLayoutParams();
      Lp_btn.height = imgwh;
      Lp_btn.width = imgwh;
      Lp_btn.setMargins(ispaceh, ispaceh, ispaceh, ispaceh);
      // A placeholder icon is shown first; ShowImgBtn then replaces it with real tiles.
      myImgBtns[i].setBackgroundDrawable(getResources().getDrawable(
        R.drawable.ico));
    }

    ShowImgBtn();
  }

  /**
   * Returns null on an IOException, which includes a missing file, or when the stream cannot be
   * decoded; ShowImgBtn wraps the result in a BitmapDrawable either way.
   */
  private Bitmap decodeUriAsBitmap(Uri uri) {
    Bitmap bitmap = null;
    try {
      InputStream inputStream = getContentResolver().openInputStream(uri);
      bitmap = BitmapFactory.decodeStream(inputStream);
      inputStream.close();
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
    return bitmap;
  }

  // 初始化
  void init() {
    // 初始化图片存储路径
    for (int i = 0; i < 8; i++) {
      // These names match what ToCut writes through storeInSD ("Piccut_" plus the row-major
      // index), so picClick and ShowImgBtn find the saved tiles.
      imgPath[i] = Environment.getExternalStorageDirectory().toString()
        + "/Piccut" + "/Piccut_" + i + ".png";
    }

    // 获得一个升级管理类
    mUpdateManager = new UpdateManager(this);

    // 获取版本信息
    try {
      PackageManager pm = this.getPackageManager();
      PackageInfo pinfo = pm.getPackageInfo(this.getPackageName(),
        PackageManager.GET_CONFIGURATIONS);
      versionCode = pinfo.versionCode + "";
    } catch (Exception e) {
    }
    // The grid is fixed at 2x4 here; cut, ToCut and the overlay lines in MyImageView all assume
    // this shape.
    this.row = 2;
    this.column = 4;

    // updateview ends in ShowImgBtn, which may call cut with row and column, so this call must
    // come after they are set.
    updateview(0);

    // Each action button is half the width less four margins wide and a quarter of it high; with
    // sw 480 and ispaceh 4 that gives 232 by 116. One params object is shared by all four buttons.
    TableRow.LayoutParams Lp_Btn = new TableRow.LayoutParams(
      (sw - ispaceh * 4) / 2, (sw - ispaceh * 4) / 4);
    Lp_Btn.setMargins(ispaceh, ispaceh, ispaceh, ispaceh);
    for (int i = 0; i < ListBtn.size(); i++) {
      ListBtn.get(i).setLayoutParams(Lp_Btn);
    }

    CheckUpDate checkUpDate = new CheckUpDate(this);
    checkUpDate.execute(RequestUrl);
  }

  private boolean isPickIntent() {
    // True when another app started this activity to obtain content; tiles then answer taps with a
    // file result.
    String action = getIntent().getAction();
    if (Intent.ACTION_PICK.equals(action)
      || Intent.ACTION_GET_CONTENT.equals(action)) {
      return true;
    }
    return false;
  }

  // 显示控件效果图到ImgBtn
  void ShowImgBtn() {
    File file = new File(Environment.getExternalStorageDirectory().toString());
    File imageFile = new File(file, "piccut_temp.png");
    // If either the temp crop file or the first saved tile is missing, the bundled sample image is
    // cut into the grid, which also enables saving. Otherwise the eight saved tiles are loaded
    // from the Piccut folder.
    if (!imageFile.exists() || !new File(imgPath[0]).exists()) {
      Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(
        R.drawable.sj_15)).getBitmap();
      cut(bitmap, row, column);
    } else {
      String root = "file://"
        + Environment.getExternalStorageDirectory().toString() + "/Piccut/";
      for (int i = 0; i < 8; i++) {
        myImgBtns[i].setBackgroundDrawable(new BitmapDrawable(
          decodeUriAsBitmap(Uri.parse(root + "Piccut_" + i + ".png"))));
      }
    }
  }

  // 检查更新
  class CheckUpDate extends AsyncTask<String, Integer, String> {
    ProgressDialog dialog;
    String UpdateUrl = null;

    public CheckUpDate(Context context) {
    }

    @Override
    protected String doInBackground(String... params) {
      // Posts the form field version=versionCode and reads the whole body in 512-byte chunks; any
      // non-empty body is taken as the update address. Failures are swallowed, only IOException
      // being logged, so a failed check simply shows no prompt.
      HttpPost httpRequest = new HttpPost(params[0]);
      List<NameValuePair> postparams = new ArrayList<NameValuePair>();

      postparams.add(new BasicNameValuePair("version", versionCode));

      try {
        HttpEntity httpEntity = new UrlEncodedFormEntity(postparams, "UTF-8");
        httpRequest.setEntity(httpEntity);
        HttpClient httpClient = new DefaultHttpClient();

        httpClient.getParams();

        HttpResponse httpResponse = httpClient.execute(httpRequest);
        HttpEntity entity = httpResponse.getEntity();
        if (entity != null) {
          InputStream inputStream = entity.getContent();
          ByteArrayOutputStream swapStream = new ByteArrayOutputStream();

          byte[] buff = new byte[512];

          int rc = 0;

          while ((rc = inputStream.read(buff, 0, buff.length)) > 0) {
            swapStream.write(buff, 0, rc);
          }

          byte[] b = swapStream.toByteArray();

          // Decoded with the platform default charset.
          String strResult = new String(b);

          if (strResult != null && !strResult.equals("")) {

            UpdateUrl = strResult;

          }

        }
        // Releases the connection once the body has been read.
        httpRequest.abort();
      } catch (IOException e) {
        Log.d("err", e.getMessage());
      } catch (Exception e) {
      }
      return null;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);

      // onPostExecute runs on the UI thread, so UpdateManager can show its prompt here.
      if (UpdateUrl != null) {
        mUpdateManager.checkUpdateInfo(UpdateUrl);
      }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);

    }

  }

  // 保存分割后的图片
  class ToCut extends AsyncTask<String, Integer, String> {
    ProgressDialog dialog;

    @Override
    protected String doInBackground(String... params) {
      // The counter is read before the saves and written back incremented only after all of them
      // succeed; it plays no part in the file names.
      int Index = preferences.getInt("picIndex", 0);
      for (int i = 0; i < row; i++) {
        for (int j = 0; j < column; j++) {
          // The name index column*i+j uses the same row-major order as cut and imgPath. The first
          // failure returns "fail", leaving earlier tiles written and picIndex unchanged.
          if (!storeInSD(img[i][j], "Piccut" + "_" + (column * i + j))) {
            return "fail";
          }
        }
      }
      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt("picIndex", ++Index).commit();
      return null;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      dialog = new ProgressDialog(MainActivity.this);
      dialog.setMessage("图片切割中");
      dialog.show();
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      dialog.dismiss();

      // A null result means every tile was saved.
      Toast.makeText(MainActivity.this,
        result == null ? "图片已保存，赶快去上传吧！" : "图片保存失败", Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);

    }

  }

  // 连接网络获取UrlList
  class getImgList extends AsyncTask<String, Integer, String> {
    ProgressDialog dialog;
    String imgUrl = null;

    public getImgList(Context context) {
    }

    @Override
    protected String doInBackground(String... params) {

      // Posts an empty form; the whole non-empty body is handed to LoaderActivity as the imgList
      // extra, and an empty body or any exception leads to the failure toast.
      HttpPost httpRequest = new HttpPost(params[0]);
      List<NameValuePair> postparams = new ArrayList<NameValuePair>();

      try {
        HttpEntity httpEntity = new UrlEncodedFormEntity(postparams, "UTF-8");
        httpRequest.setEntity(httpEntity);
        HttpClient httpClient = new DefaultHttpClient();

        httpClient.getParams();

        HttpResponse httpResponse = httpClient.execute(httpRequest);
        HttpEntity entity = httpResponse.getEntity();
        if (entity != null) {
          InputStream inputStream = entity.getContent();
          ByteArrayOutputStream swapStream = new ByteArrayOutputStream();

          byte[] buff = new byte[512];

          int rc = 0;

          while ((rc = inputStream.read(buff, 0, buff.length)) > 0) {
            swapStream.write(buff, 0, rc);
          }

          byte[] b = swapStream.toByteArray();

          String strResult = new String(b);

          if (strResult != null && !strResult.equals("")) {

            imgUrl = strResult;

          }

        }
        httpRequest.abort();
      } catch (Exception e) {

      }
      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      // The dialog exists because onPreExecute always runs before onPostExecute.
      dialog.dismiss();
      if (imgUrl == null) {
        Toast.makeText(MainActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
        return;
      }

      startActivityForResult(new Intent(MainActivity.this,
        LoaderActivity.class).putExtra("imgList", imgUrl), 100);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      dialog = new ProgressDialog(MainActivity.this);
      dialog.setMessage("数据加载中，下载八组图建议在WIFI或者3G网路下使用！");
      dialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);

    }

  }

  class picClick implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      // The index set by updateview selects the tile's path in imgPath, which is returned as a
      // file URI before the activity closes.
      setResult(RESULT_OK, new Intent().setData(
        Uri.parse("file://" + imgPath[((MyImgBtn) v).getIndex()])));
      finish();
    }

  }
}
