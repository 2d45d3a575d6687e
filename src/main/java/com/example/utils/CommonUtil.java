/*
 * Chooses the storage root, external storage when mounted and the data directory otherwise, always
 * ending in a slash.
 */
package com.example.utils;

import android.os.Environment;

import com.example.piccut.MainActivity;

public class CommonUtil {

	/**
	 * 判断SD卡是否已挂载
	 */
	public static boolean hasSDCard() {
		return MainActivity.isSdcardExist();
	}

	/**
	 * 存储根目录，以斜杠结尾；没有SD卡时用手机内存
	 */
	public static String getRootFilePath() {
		if (hasSDCard()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		} else {
			return Environment.getDataDirectory().getAbsolutePath() + "/data/";
		}
	}

}
