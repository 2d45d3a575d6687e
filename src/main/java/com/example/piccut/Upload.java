/*
 * Shows the eight pieces of the most recently saved picture set as square image buttons, and
 * returns a file URI to the calling activity when one is clicked. onCreate loads the uploadlay
 * layout and the "Piccut" preferences. init then derives the set's index and the eight piece
 * paths, finds the eight buttons, and sizes them from MainActivity's static dimensions.
 */
package com.example.piccut;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

public class Upload extends Activity {
	
	String[] imgPath;
	MyImgBtn[] myImgBtns;

	SharedPreferences preferences;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, since init looks up the buttons with findViewById.
		setContentView(R.layout.uploadlay);
		preferences = getSharedPreferences("Piccut", MODE_PRIVATE);
		init();

	}
	
	
	void init(){
		
		// With picIndex stored as 3, Index becomes 2 and the paths end in _2_0 through _2_7; a
		// missing key gives -1.
		int Index = preferences.getInt("picIndex", 0);
		// index of the last saved picture set
		Index--;
		// file names of its pieces
		imgPath = new String[8];
		for(int i=0;i<8;i++)
			imgPath[i] = Environment.getExternalStorageDirectory().toString()
			+ "/Piccut" + "Piccut_" + Index +"_"+i;
		
		myImgBtns = new MyImgBtn[8];
		 myImgBtns[0] = (MyImgBtn) findViewById(R.id.up_img_0_0);
		 myImgBtns[1] = (MyImgBtn) findViewById(R.id.up_img_0_1);
		 myImgBtns[2] = (MyImgBtn) findViewById(R.id.up_img_0_2);
		 myImgBtns[3] = (MyImgBtn) findViewById(R.id.up_img_0_3);
		 myImgBtns[4] = (MyImgBtn) findViewById(R.id.up_img_0_4);
		 myImgBtns[5] = (MyImgBtn) findViewById(R.id.up_img_0_5);
		 myImgBtns[6] = (MyImgBtn) findViewById(R.id.up_img_0_6);
		 myImgBtns[7] = (MyImgBtn) findViewById(R.id.up_img_0_7);
		 for(int i =0;i<8;i++){
			 LinearLayout.LayoutParams Lp_btn = (LinearLayout.LayoutParams) myImgBtns[i].getLayoutParams();
			// 界面格式化
				Lp_btn.height = MainActivity.imgwh;
				Lp_btn.width = MainActivity.imgwh;
				Lp_btn.setMargins(MainActivity.ispaceh, MainActivity.ispaceh, 
						MainActivity.ispaceh, MainActivity.ispaceh);
				myImgBtns[i].setOnClickListener(new Click());
		 }
	}
	
	class Click implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Every button, whichever is clicked, returns the URI of the first piece, imgPath[0],
			// with RESULT_OK.
			Upload.this.setResult(RESULT_OK, new Intent().setData(Uri.parse("file://" + imgPath[0])));

		}

	}
}
