/*
 * Holds a tile index and an optional bitmap, and draws a translucent gray band over the bottom
 * quarter with a one-based label such as 图1 centred in it.
 */
package com.example.piccut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class MyImgBtn extends ImageButton {
  public MyImgBtn(Context context) {
    super( context );
  }
  public MyImgBtn(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private Bitmap bitmap;
  /**
   * Set by updateview; picClick reads it to choose which saved file to return.
   */
  private int Index;

  public Bitmap getBitmap() {
    return bitmap;
  }

  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public int getIndex() {
    return Index;
  }

  public void setIndex(int index) {
    Index = index;
  }

  // 绘制图片下标
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.GRAY);
    paint.setAlpha(100);
    int height = this.getMeasuredHeight();
    int width = this.getMeasuredWidth();
    // With height 112: picHeight 84, band 28 high, text size 28*2/3 = 18, x = width/2 - 9, and the
    // baseline sits at 84 + 18 = 102.
    int picHeight = height / 4 * 3;
    // 绘制矩形
    canvas.drawRect(0, picHeight, width, height, paint);// 长方形
    // 绘制文字
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize((height - picHeight) * 2 / 3);
    paint.setColor(Color.WHITE);
    canvas.drawText("图" + (Index+1), width / 2 - (height - picHeight) / 3, picHeight
      + paint.getTextSize(), paint);
  }


}
