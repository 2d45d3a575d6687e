/*
 * Asks whether to update, downloads the new apk and then hands it to the installer.
 * checkUpdateInfo stores the address and shows the question. Confirming builds the progress
 * dialog, picks the save path and starts a plain thread with mdownApkRunnable. That thread writes
 * the file and reports through mHandler, which updates the bar and, on DOWN_OVER, closes the
 * dialog and launches the install. The dialog, bar and save path are set before the thread starts
 * because the handler and runnable read them.
 */
package com.example.piccut;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 软件升级：询问是否更新，下载新版apk并显示进度，下载完成后安装
 */
public class UpdateManager {
  private static final int DOWN_UPDATE = 1;
  private static final int DOWN_OVER = 2;

  private Context mContext;
  private String apkUrl;
  private String saveFileName;
  private Dialog downloadDialog;
  private ProgressBar mProgress;
  /**
   * Written by the download thread and read on the handler's thread; each DOWN_UPDATE shows
   * whatever value is current when it is handled.
   */
  private int progress;

  /**
   * Bound to the looper of the thread that builds the UpdateManager, so UI updates run there only
   * if it is built on the main thread.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case DOWN_UPDATE:
        mProgress.setProgress(progress);
        break;
      case DOWN_OVER:
        downloadDialog.dismiss();
        installApk();
        break;
      default:
        break;
      }
    }
  };

  public UpdateManager(Context context) {
    this.mContext = context;
  }

  // 有新版本时询问是否更新
  public void checkUpdateInfo(String url) {
    apkUrl = url;
    new AlertDialog.Builder(mContext).setTitle("软件版本更新")
      .setMessage("有最新的软件包哦，亲快下载吧~")
      .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          showDownloadDialog();
        }
      }).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
        // Does nothing; the dialog just closes.
        public void onClick(DialogInterface dialog, int which) {
        }
      }).show();
  }

  private void showDownloadDialog() {
    View v = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
    mProgress = (ProgressBar) v.findViewById(R.id.progress);
    downloadDialog = new AlertDialog.Builder(mContext).setTitle("软件版本更新")
      .setView(v).show();
    saveFileName = Environment.getExternalStorageDirectory().toString()
      + "/Piccut.apk";
    new Thread(mdownApkRunnable).start();
  }

  private Runnable mdownApkRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl)
          .openConnection();
        int length = conn.getContentLength();
        InputStream is = conn.getInputStream();
        FileOutputStream fos = new FileOutputStream(new File(saveFileName));
        int count = 0;
        byte[] buf = new byte[1024];
        int numread;
        while ((numread = is.read(buf)) > 0) {
          count += numread;
          // The float cast avoids integer division: 512000 bytes of 1024000 gives 0.5 * 100 = 50.
          progress = (int) (((float) count / length) * 100);
          // 更新进度
          mHandler.sendEmptyMessage(DOWN_UPDATE);
          fos.write(buf, 0, numread);
        }
        fos.close();
        is.close();
        // 下载完成通知安装
        mHandler.sendEmptyMessage(DOWN_OVER);
      } catch (Exception e) {
        // On failure no DOWN_OVER is sent, so the dialog stays open and no install starts.
        e.printStackTrace();
      }
    }
  };

  // 安装apk
  private void installApk() {
    Intent i = new Intent(Intent.ACTION_VIEW);
    // A file URI of the absolute save path, typed as a package archive so the installer handles
    // it.
    i.setDataAndType(Uri.parse("file://" + saveFileName),
      "application/vnd.android.package-archive");
    mContext.startActivity(i);
  }
}
