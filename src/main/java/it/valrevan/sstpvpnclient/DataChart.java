/*
 * A custom View that plots a series of long traffic samples as a filled line chart inside a frame,
 * with a grid and text labels. setData stores the list and its peak. Each onDraw first runs
 * updateScale to choose the units, yMax and pixel scale, then draws the grid, the data and the
 * axes in that order. All drawing goes through toPixel and reuses one scratchPoint. onSizeChanged
 * must have run to set contentHeight and xScale, and in bits mode every value is multiplied by 8.
 */
package it.valrevan.sstpvpnclient;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class DataChart extends View {

	/**
	 * These arrays are looked up by the ordinal of labelUnit or drawUnit, so their entries line up
	 * by position with the DataScale constants.
	 */
	private static final String[] unitNames = { "bytes", "kB", "MB", "GB" };
	private static final String[] bitUnitNames = { "bits", "kb", "Mb", "Gb" };
	private static final int[] unitDivisors = { 1, 1000, 1000 * 1000, 1000 * 1000 * 1000 };
	
    private Paint axisPaint;
    private Paint gridPaint;
    private Paint linePaint;
    private Paint fillPaint;
    private Paint textPaint;
	
	/**
	 * Number of x slots across the plot; the newest value is drawn at x = pointCount, on the right
	 * edge.
	 */
	private int pointCount;
	private int yMax;
	private float yPixelsPerUnit;
	private DataScale labelUnit;
	private DataScale drawUnit;
	private float xScale;
	private Path path;
    private int contentHeight;
    private int contentWidth;
    private int textSize;
    private TrafficUnit dataUnit;
    private boolean scrolling;
    private String xText;
    private String yText;
    
	/**
	 * Elements are cast to Long wherever they are read, so any other element type fails at draw
	 * time.
	 */
	private List values;
	private PointF scratchPoint;
	/**
	 * Largest value in the current list, recomputed by setData; updateScale uses it to pick
	 * drawUnit and yMax.
	 */
	private long peakValue;
	
	public DataChart(Context context) {
		super(context);
		initPaints();
	}	

	public DataChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	private void initPaints() {
		values = null;
		peakValue = 0;

		pointCount = 60;
		yMax = 1;
		dataUnit = TrafficUnit.BytesSec;
	    scrolling = true;
	    xText = "";
	    yText = "";
        gridXInterval = 10;
        gridYInterval = 10;
        scrollOffset = 0;
		textSize = 20;
		labelUnit = DataScale.Kilo;
		drawUnit = DataScale.Kilo;
		
	    axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    axisPaint.setStrokeWidth(2);
	    axisPaint.setStyle(Paint.Style.STROKE);

	    gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    gridPaint.setColor(Color.LTGRAY);
	    
	    linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    linePaint.setColor(Color.rgb( 0, 150, 0 ));
	    linePaint.setStrokeWidth(1.5f);
	    linePaint.setStyle(Paint.Style.STROKE);
	    
	    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    fillPaint.setColor(Color.argb( 64, 0, 150, 0 ));
	    fillPaint.setStyle(Paint.Style.FILL);
	    
	    path = new Path();
	    
	    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    textPaint.setTypeface(Typeface.MONOSPACE);
	    textPaint.setTextSize(textSize);
	    textPaint.setColor(Color.GRAY);

	    scratchPoint = new PointF();
	}
	
	/**
	 * gridXInterval counts data points; gridYInterval is in drawUnit and is reset on every
	 * updateScale; scrollOffset shifts the vertical grid lines to the left.
	 */
	private int gridXInterval;
	private float gridYInterval;
	private int scrollOffset;
	
	private void drawGrid( Canvas canvas ) {
		float bottom;
		float right;
		float y;
		float x;
		
		// The corner (pointCount, yMax) gives the right edge and the pixel y of the plot's top, so
		// vertical lines run from the top down to the baseline.
		scratchPoint.x = pointCount;
		scratchPoint.y = yMax;
		toPixel(scratchPoint);
		right = scratchPoint.x;
		bottom = scratchPoint.y;
		
		if ( gridXInterval != 0 ) {
			x = gridXInterval;
			// With interval 10, scrollOffset 3 and pointCount 60, x takes the values 10 through
			// 60, and lines are drawn at 7, 17, ... 57, so the grid slides left as the offset
			// grows.
			while ( x < pointCount + scrollOffset ) {
				scratchPoint.x = x - scrollOffset;
				scratchPoint.y = 0;
				toPixel(scratchPoint);
				canvas.drawLine(scratchPoint.x, bottom, scratchPoint.x, scratchPoint.y, gridPaint);
				x+=gridXInterval;
			}
		}
		
		if ( gridYInterval != 0) {
			y = gridYInterval;
			// With yMax 10 and an interval of 1, horizontal lines fall at 1 through 9; the frame
			// drawn by drawAxes covers 0 and yMax.
			while ( y < yMax ) {
				scratchPoint.x = 0;
				scratchPoint.y = y;
				toPixel(scratchPoint);
				canvas.drawLine(scratchPoint.x, scratchPoint.y, right, scratchPoint.y, gridPaint);			
				y+=gridYInterval;
			}
		}
	}
	
	// Converts chart coordinates to view pixel coordinates
	private void toPixel( final PointF point ) {
		point.x = getPaddingLeft() + point.x * xScale;
		// Chart y grows upward while pixel y grows downward, and a text row of textSize sits above
		// the plot. With paddingTop 0, textSize 20, contentHeight 200 and yMax 10 (20 px per
		// unit), y=0 maps to 220 and y=yMax maps to 20.
		point.y = getPaddingTop() + textSize + contentHeight - point.y * yPixelsPerUnit;
	}
	
	private void updateScale() {
		long value;
		value = 0;
		
		// The label unit follows the latest sample, while the draw unit below follows the peak
		// with lower thresholds (500 thousand rather than 1 million).
		if ( values != null && ! values.isEmpty() )
			value = (Long)values.get(values.size() - 1);
		
		if ( dataUnit == TrafficUnit.BitsSec )
			value *= 8;
		
		if ( value > 1000 * 1000 * 1000 )
			labelUnit = DataScale.Giga;
		else if ( value > 1000 * 1000 )
			labelUnit = DataScale.Mega;
		else
			labelUnit = DataScale.Kilo;
		
		value = peakValue;
		
		if ( dataUnit == TrafficUnit.BitsSec )
			value *= 8;
			
		if ( value > 500 * 1000 * 1000 )
			drawUnit = DataScale.Giga;
		else if ( value > 500 * 1000 )
			drawUnit = DataScale.Mega;
		else
			drawUnit = DataScale.Kilo;
		
		// yMax is the top of the y axis in drawUnit. A peak of 3,000,000 bytes/s picks Mega, div
		// = 3, so yMax = 10 MB/s.
		float div = (float)value / unitDivisors[ drawUnit.ordinal() ];
		if ( div > 100 )
	    	yMax = 500;
	    else if ( div > 50 )
	    	yMax = 100;
	    else if ( div > 10 )
	    	yMax = 50;
	    else if ( div > 1 )
	    	yMax = 10;
	    else
	    	yMax = 1;
		
		gridYInterval = yMax / 10.0f;
	    
	    // Recomputed here because yMax may have just changed; onSizeChanged only sets it for the
	    // yMax in effect at that time.
	    yPixelsPerUnit = contentHeight / ( float )yMax;
	}
	
	private void drawData( Canvas canvas ) {
		if ( values == null || values.isEmpty() )
			return;
		
		int divisor = unitDivisors[ drawUnit.ordinal() ];
		float xPos;
		float lastX;
		
		path.reset();
		// Right-aligns the series: with 10 values and pointCount 60, the path starts on the
		// baseline at x=50 and the points sit at 51 through 60.
		xPos = pointCount - values.size();
				
		scratchPoint.x = xPos;
		scratchPoint.y = 0;
		toPixel(scratchPoint);
		path.moveTo(scratchPoint.x, scratchPoint.y);
		
		for (int i = 0; i < values.size(); i++) {
			scratchPoint.x = i + xPos + 1;
			scratchPoint.y = ((Long)values.get(i)) / (float)divisor;
			if ( dataUnit == TrafficUnit.BitsSec )
				scratchPoint.y *= 8;
			// Values above yMax are clamped so the line stays inside the frame.
			if ( scratchPoint.y > yMax )
				scratchPoint.y = yMax;
			toPixel(scratchPoint);
			path.lineTo(scratchPoint.x, scratchPoint.y);
		}
		
		// Drops from the last point to the baseline and closes the path back to the start, so the
		// fill covers the area under the curve.
		lastX = scratchPoint.x;
		scratchPoint.x = 0;
		scratchPoint.y = 0;
		toPixel(scratchPoint);
		path.lineTo(lastX, scratchPoint.y);
		path.close();
		
		// The fill is drawn first so that the outline stays on top of it.
		canvas.drawPath(path, fillPaint);
		canvas.drawPath(path, linePaint);
	}
	
	private void drawAxes( Canvas canvas ) {
	    
		scratchPoint.x = 0;
		scratchPoint.y = 0;
		toPixel(scratchPoint);
		float x1 = scratchPoint.x;
		float y1 = scratchPoint.y;
		
		scratchPoint.x = pointCount;
		scratchPoint.y = yMax;
		toPixel(scratchPoint);
		float x2 = scratchPoint.x;
		float y2 = scratchPoint.y;

		canvas.drawRect(x1, y2, x2, y1, axisPaint);
		
		textPaint.setTextAlign(Paint.Align.LEFT);
		// The x axis reads from pointCount on the left down to "0" on the right, under the newest
		// sample.
		canvas.drawText( Integer.toString(pointCount) + " " + xText, x1, y1 + textSize, textPaint);
		
		textPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText("0", x2, y1 + textSize, textPaint);
		
		 
	    String labelUnitName;
	    String drawUnitName;
	    // Rate units get a "/s" suffix; any other TrafficUnit uses the byte names without it.
	    if ( dataUnit == TrafficUnit.BytesSec ) {
	    	labelUnitName = unitNames[ labelUnit.ordinal() ] + "/s";
	    	drawUnitName = unitNames[ drawUnit.ordinal() ] + "/s";
	    } else if ( dataUnit == TrafficUnit.BitsSec ) {
	    	labelUnitName = bitUnitNames[ labelUnit.ordinal() ] + "/s";
	    	drawUnitName =  bitUnitNames[ drawUnit.ordinal() ] + "/s";
	    } else {
	    	labelUnitName = unitNames[ labelUnit.ordinal() ];
	    	drawUnitName = unitNames[ drawUnit.ordinal() ];
		}
	    
		textPaint.setTextAlign(Paint.Align.LEFT);
	    
	    float labelValue;
	    // For example, a latest value of 2,500,000 bytes/s makes labelUnit Mega, giving the label
	    // 2.50 MB/s.
	    if ( values != null && ! values.isEmpty() )
	    	labelValue = ( ( Long)values.get( values.size() - 1 ) ) / ( float )unitDivisors[ labelUnit.ordinal() ];
		else
			labelValue = 0;
	    
	    if ( dataUnit == TrafficUnit.BitsSec )
	    	labelValue *= 8;
	    
		canvas.drawText(String.format( "%s %,6.2f %s", yText, labelValue, labelUnitName ), x1, y2 - 5, textPaint );
	    
		textPaint.setTextAlign(Paint.Align.RIGHT);
	    canvas.drawText( Integer.toString( yMax ) + " " + drawUnitName, x2, y2 - 5, textPaint );
	}
	
	/**
	 * Keeps a reference to the list rather than a copy and scans it for the peak; an empty list
	 * leaves the peak at 0. The view redraws only when autoRefresh is true.
	 */
	public void setData(final List data, boolean autoRefresh) {
		values = data;
		peakValue = 0;

		if (values == null) {
			scrollOffset = 0;
			if ( autoRefresh )
				invalidate();
		} else {
			for (long i: (List<Long>)values)
				peakValue = Math.max(peakValue, i);
			if ( autoRefresh )
				invalidate();
		}
	}

    @Override
    protected void onDraw(Canvas canvas) {
    	
    	// Scale is recomputed before anything is drawn, because grid, data and axes all read yMax
    	// and yPixelsPerUnit.
    	updateScale();
    	
    	drawGrid(canvas);
    	drawData(canvas);
    	drawAxes(canvas);
    	
        // Computed after drawing, so it takes effect on the next frame; with an interval of 10 the
        // grid moves one step per second and wraps every 10 seconds.
        if ( scrolling && values != null ) {
	        long seconds = (System.currentTimeMillis() / 1000);
	        scrollOffset = (int) (seconds % gridXInterval);
        } else {
        	scrollOffset = 0;
        }
    	
    }
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        contentWidth = w - (getPaddingLeft() + getPaddingRight());
        // Two text rows are reserved: one above the plot for the value and yMax labels, and one
        // below it for the x labels.
        contentHeight = h - (getPaddingTop() + getPaddingBottom() + textSize * 2 );
        xScale = contentWidth / (float)pointCount;
        yPixelsPerUnit = contentHeight / (float)yMax;
    }	
	
	public void setDataUnit(TrafficUnit dataUnit) {
		this.dataUnit = dataUnit;
		// Only the two rate units scroll the grid; any other unit keeps scrollOffset at 0.
		if ( this.dataUnit == TrafficUnit.BitsSec || this.dataUnit == TrafficUnit.BytesSec )
			scrolling = true;
		else
			scrolling = false;
		
	}

	public void setXText(String xText) {
		// A null argument is ignored and the previous text is kept.
		if ( xText != null )
			this.xText = xText;
	}

	public void setYText(String yText) {
		if ( yText != null )
			this.yText = yText;
	}
}
