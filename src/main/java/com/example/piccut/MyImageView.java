/*
 * Draws white lines over the image, at each quarter of the width and at half the height, marking
 * the 2x4 grid the tiles are cut along.
 */
package com.example.piccut;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageView extends ImageView {

  public MyImageView(Context context) {
    super( context );
  }
  public MyImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    Paint focusP=new Paint();
    focusP.setColor(Color.WHITE);
    // The stroke scales with the view; a 600 px wide view gets 10 px lines.
    focusP.setStrokeWidth(getWidth()/60);
    // 绘制 2x4 网格线
    canvas.drawLine(getWidth()/4,0,getWidth()/4,getHeight(),focusP);
    canvas.drawLine(getWidth()/2,0,getWidth()/2,getHeight(),focusP);
    canvas.drawLine(getWidth()/4*3,0,getWidth()/4*3,getHeight(),focusP);
    canvas.drawLine(0,getHeight()/2,getWidth(),getHeight()/2,focusP);
  }

}
