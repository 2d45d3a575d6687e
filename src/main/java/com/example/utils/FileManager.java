/*
 * Gives the save-file path under CommonUtil's root, ending in a slash only when an SD card is
 * present.
 */
package com.example.utils;

public class FileManager {
	
	public static String getSaveFilePath() {
		if(CommonUtil.hasSDCard()) {
			return CommonUtil.getRootFilePath() + "com.demouser/files/";
		}else {
			return CommonUtil.getRootFilePath() + "com.demouser/files";
		}
	}

}
