/*
 * Sets itself up entirely in the three-argument constructor, to which the other two delegate. That
 * constructor installs an oval ShapeDrawable in the accent color as background. On API 21 and up
 * it also sets an elevation and an oval outline, so the shadow follows the circle. onDraw then
 * paints a white plus over the background whenever no image drawable is set.
 */
package it.valrevan.common.floatingactionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageButton;

/**
 * Round "add" button in the theme's accent color. Without an android:src it draws a plus sign.
 */
public class FloatingActionButton extends ImageButton {

   private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

   public FloatingActionButton(Context context) {
      this(context, null);
   }

   public FloatingActionButton(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   @SuppressWarnings("deprecation")
   public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorAccent });
      // Reads the theme's colorAccent; the literal color is used when the theme does not define
      // it.
      int color = a.getColor(0, 0xFF009688);
      a.recycle();
      ShapeDrawable circle = new ShapeDrawable(new OvalShape());
      circle.getPaint().setColor(color);
      setBackgroundDrawable(circle);
      // CENTER keeps a supplied image at its own size, in the middle of the circle.
      setScaleType(ScaleType.CENTER);
      float density = getResources().getDisplayMetrics().density;
      if (Build.VERSION.SDK_INT >= 21) {
         setElevation(6 * density);
         setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
               // The outline is computed from the current size, so the shadow stays round after a
               // resize.
               outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
         });
      }
      paint.setColor(Color.WHITE);
      // 2 dp stroke: at density 3.0 the plus is drawn with 6 px lines.
      paint.setStrokeWidth(2 * density);
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (getDrawable() == null) {
         float cx = getWidth() / 2f, cy = getHeight() / 2f;
         // Arms reach 7 dp from the center: at density 2.0 each line is 28 px long.
         float r = 7 * getResources().getDisplayMetrics().density;
         canvas.drawLine(cx - r, cy, cx + r, cy, paint);
         canvas.drawLine(cx, cy - r, cx, cy + r, paint);
      }
   }
}
