/*
 * Draws up to three data series as translucent area plots with opaque outlines over a shared
 * horizontal grid, together with titles and tick labels, as a custom Android view. Callers pass
 * each series to setValuesY1, setValuesY2 or setValuesY3, which store the array and precompute
 * four Y tick labels, and pass the horizontal range to setXMax, which precomputes five X labels.
 * onDraw then reads these fields. Visibility flags and paint styles can be changed on their own
 * and take effect on the next draw. Until the X labels and all three Y label sets exist, only the
 * grid and titles are drawn.
 */
package com.dradatro.android.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.dradatro.util.ComputationUtil;
import com.dradatro.util.DradatroUtils;

public class GraphView extends View
{
    /**
     * Layout sizes in density-independent pixels. The constructor converts them to screen pixels
     * before any drawing code reads them.
     */
    private static final int BORDER = 12;
    private static final int PADDING = 2;
    /**
     * Alpha out of 255, applied to a series paint just before its area path is drawn. The area is
     * translucent while the line segments drawn earlier stay opaque.
     */
    private static final int ALPHA_FILL = 110;

    private static final float STROKE_WIDTH = 2f;
    private static final float STROKE_GRID_WIDTH = 0.33f;

    /**
     * Series selectors accepted by setGraphEnabled and setStyle. X is only used inside the class,
     * to make calcLabels build the horizontal labels.
     */
    public static final int Y1 = 0;
    public static final int Y2 = 1;
    public static final int Y3 = 2;
    private static final int X = 3;

    private static final int TEXT_SIZE_TITLE = 12;
    private static final int TEXT_SIZE_LABEL = 10;

    /**
     * These are tick counts, not gap counts. Four Y labels give three equal gaps between grid
     * lines, and five X labels give four gaps.
     */
    private static final int NUMBER_SEGMENTS_Y = 4;
    private static final int NUMBER_SEGMENTS_X = 5;

    private static final int COLOR_GRID = Color.GRAY;
    private static final int COLOR_GRID_DARK = Color.BLACK;
    private static final int COLOR_X = Color.DKGRAY;
    private static final int COLOR_Y1 = Color.rgb(69, 114, 167);
    private static final int COLOR_Y2 = Color.rgb(137, 165, 78);
    private static final int COLOR_Y3 = Color.rgb(200, 100, 70);

    /**
     * Plot modes compared against type in onDraw. init sets type to LINE.
     */
    public static int LINE = 0;
    public static int BAR = 1;

    /**
     * Precomputed tick labels. onDraw draws labels and series only once all four arrays are
     * non-null, which needs setXMax and each of setValuesY1, setValuesY2 and setValuesY3 to have
     * been called.
     */
    private String[] labelsX;
    private String[] labelsY1;
    private String[] labelsY2;
    private String[] labelsY3;

    private Paint paintGrid = new Paint();
    /**
     * Visibility flag for the first series, set by setValuesY1 and changed by setGraphEnabled. The
     * Y2 and Y3 groups below follow the same pattern.
     */
    private boolean isSetY1 = false;
    private String titleY1 = "";
    private Paint paintTitleY1 = new Paint();
    private Paint paintLabelY1 = new Paint();
    /**
     * Holds the same array reference passed to setValuesY1, and stays null until that call.
     */
    private float[] valuesY1 = null;

    private boolean isSetY2 = false;
    private String titleY2 = "";
    private Paint paintTitleY2 = new Paint();
    private Paint paintLabelY2 = new Paint();
    private float[] valuesY2 = null;

    private boolean isSetY3 = false;
    private String titleY3 = "";
    private Paint paintTitleY3 = new Paint();
    private Paint paintLabelY3 = new Paint();
    private float[] valuesY3 = null;

    private String titleX = "";
    private Paint paintTitleX = new Paint();
    private Paint paintLabelX = new Paint();

    private int textSizeTitle;
    private int textSizeLabel;
    private float strokeWidth;
    private float strokeGridWidth;

    /**
     * Pixel values computed once in the constructor. xStart, twice the border, is the left edge of
     * the plot area used by the grid, the labels and the series.
     */
    private int border;
    private int padding;
    private int xStart;

    private int type = LINE;
    
    //Axis style
    private Style mY1Style;
    private Style mY2Style;
    private Style mY3Style;

    public GraphView(Context context)
    {
        this(context, null);
    }

    public GraphView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Converts every dip constant to pixels for this device before init runs, because init copies
     * the text and stroke sizes into the paints.
     */
    public GraphView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        textSizeTitle = DradatroUtils.convertDipToPixels(context, TEXT_SIZE_TITLE);
        textSizeLabel = DradatroUtils.convertDipToPixels(context, TEXT_SIZE_LABEL);
        strokeWidth = DradatroUtils.convertDipToPixels(context, STROKE_WIDTH);
        strokeGridWidth = DradatroUtils.convertDipToPixels(context, STROKE_GRID_WIDTH);
        border = DradatroUtils.convertDipToPixels(context, BORDER);
        xStart = border * 2;
        padding = DradatroUtils.convertDipToPixels(context, PADDING);

        init();
    }

    /**
     * Sets up one paint per title and per label so each series keeps its own colour. Y1 labels are
     * right-aligned to sit left of the grid and Y2 labels left-aligned to sit right of it. onDraw
     * may change the Y2, Y3 and X label alignments at draw time.
     */
    private void init()
    {
        type = LINE;

        paintGrid.setAntiAlias(true);
        paintGrid.setColor(COLOR_X);
        paintGrid.setStrokeWidth(strokeGridWidth);

        paintTitleY1.setAntiAlias(true);
        paintTitleY1.setTextAlign(Align.LEFT);
        paintTitleY1.setTextSize(textSizeTitle);
        paintTitleY1.setColor(COLOR_Y1);

        paintLabelY1.setAntiAlias(true);
        paintLabelY1.setTextAlign(Align.RIGHT);
        paintLabelY1.setTextSize(textSizeLabel);
        paintLabelY1.setColor(COLOR_Y1);

        paintTitleY2.setAntiAlias(true);
        paintTitleY2.setTextAlign(Align.RIGHT);
        paintTitleY2.setTextSize(textSizeTitle);
        paintTitleY2.setColor(COLOR_Y2);

        paintLabelY2.setAntiAlias(true);
        paintLabelY2.setTextAlign(Align.LEFT);
        paintLabelY2.setTextSize(textSizeLabel);
        paintLabelY2.setColor(COLOR_Y2);

        paintTitleY3.setAntiAlias(true);
        paintTitleY3.setTextAlign(Align.CENTER);
        paintTitleY3.setTextSize(textSizeTitle);
        paintTitleY3.setColor(COLOR_Y3);

        paintLabelY3.setAntiAlias(true);
        paintLabelY3.setTextAlign(Align.RIGHT);
        paintLabelY3.setTextSize(textSizeLabel);
        paintLabelY3.setColor(COLOR_Y3);

        paintTitleX.setAntiAlias(true);
        paintTitleX.setTextAlign(Align.CENTER);
        paintTitleX.setTextSize(textSizeTitle);
        paintTitleX.setColor(COLOR_X);

        paintLabelX.setAntiAlias(true);
        paintLabelX.setTextAlign(Align.CENTER);
        paintLabelX.setTextSize(textSizeLabel);
        paintLabelX.setColor(COLOR_X);
        
        // Default style for all series: the area under each line is filled as well as stroked.
        mY1Style = Paint.Style.FILL_AND_STROKE;
        mY2Style = Paint.Style.FILL_AND_STROKE;
        mY3Style = Paint.Style.FILL_AND_STROKE;
    }

    private void dummyInit()
    {
        isSetY1 = true;
        titleY1 = "Speed (kph)";
        setValuesY1(new float[] {
                0,
                3,
                10,
                5,
                40,
                23,
                45,
                23,
                46,
                23,
                12,
                2,
                45,
                28,
                6
        });

        isSetY2 = true;
        titleY2 = "Altitude (m)";
        setValuesY2(new float[] {
                2f,
                1.5f,
                2.5f,
                1.0f,
                3f,
                2f,
                1.5f,
                2.5f,
                1.0f,
                3f,
                2f,
                1.5f,
                2.5f,
                1.0f,
                3f,
                2f,
                1.5f,
                2.5f,
                1.0f,
                3f,
                2f,
                1.5f });

        isSetY3 = true;
        titleY3 = "Heart rate (bpm)";
        setValuesY3(new float[] {
                0f,
                64f,
                70f,
                72f,
                81f,
                69f,
                60f,
                58f,
                62f,
                65f,
                71f
        });

        setStyle(Y3, Paint.Style.STROKE);
        
        titleX = "Distance (km)";
        setXMax(6.5f);
    }

    /**
     * Builds the five X labels from the range 0 to max. No series data is involved, so the
     * horizontal labels do not depend on array lengths.
     */
    public void setXMax(float max)
    {
        calcLabels(new float[] {0f,max},X );
    }

    /**
     * Stores the series, enables it and computes its four labels from the same array. The labels
     * are fixed at this call, so later in-place changes to the array alter the plotted line but
     * not its labels.
     */
    public void setValuesY1(float[] v)
    {
        valuesY1 = ignoreUnderZero(v);
        isSetY1 = true;

        calcLabels(v, Y1);
    }

    public void setValuesY2(float[] v)
    {
        valuesY2 = ignoreUnderZero(v);
        isSetY2 = true;

        calcLabels(v, Y2);
    }

    public void setValuesY3(float[] v)
    {
        valuesY3 = ignoreUnderZero(v);
        isSetY3 = true;

        calcLabels(v, Y3);
    }

    /**
     * Only flips the visibility flag; stored values and labels are kept. Unknown selectors, the
     * private X included, are ignored.
     */
    public void setGraphEnabled(int type, boolean isSet)
    {
        switch (type)
        {
        case Y1:
            isSetY1 = isSet;
            break;
        case Y2:
            isSetY2 = isSet;
            break;
        case Y3:
            isSetY3 = isSet;
            break;
        default:
            break;
        }
    }
    
    /**
     * Sets how the series' area path is painted. STROKE draws only the path outline, while the
     * fill styles shade the area under the line. Unknown selectors are ignored.
     */
    public void setStyle(int type, Style style)
    {
    	switch (type)
    	{
    	case Y1:
    		mY1Style = style;
    		break;
    		
    	case Y2:
    		mY2Style = style;
    		break;
    		
    	case Y3:
    		mY3Style = style;
    		break;
    		
    	default:
    		break;
    	}
    }

    /**
     * Returns the array reference it receives, unchanged.
     */
    private float[] ignoreUnderZero(float[] values){
    	return values;
    }
    
    /**
     * Spreads label values evenly from the array's minimum to its maximum. Y labels are filled
     * from the last index backwards, so index 0, drawn on the top grid line, holds the maximum.
     * For min 0 and max 30 the step is 30 / 3 = 10, giving labels[3] = "0", [2] = "10", [1] = "20"
     * and [0] = "30". The int cast truncates, so 2.5 shows as "2".
     */
    private void calcLabels(float[] v, int type)
    {
        // getMin skips negative entries while getMax does not, so the labels start at the smallest
        // non-negative value. An empty array gives 0 for both, so every label reads "0".
        float max = getMax(v);
        float min = getMin(v);
        int k = 0;
        float segment;
        switch (type)
        {
        case Y1:
            labelsY1 = new String[NUMBER_SEGMENTS_Y];
            segment = (max - min) / (float) (NUMBER_SEGMENTS_Y - 1);
            for (int i = NUMBER_SEGMENTS_Y - 1; i >= 0; i--)
            {
                labelsY1[i] = String.format("%d", (int) (k * segment + min));
                k++;
            }
            break;
        case Y2:
            labelsY2 = new String[NUMBER_SEGMENTS_Y];
            segment = (max - min) / (float) (NUMBER_SEGMENTS_Y - 1);
            for (int i = NUMBER_SEGMENTS_Y - 1; i >= 0; i--)
            {
                labelsY2[i] = String.format("%d", (int) (k * segment + min));
                k++;
            }
            break;
        case Y3:
            labelsY3 = new String[NUMBER_SEGMENTS_Y];
            segment = (max - min) / (float) (NUMBER_SEGMENTS_Y - 1);
            for (int i = NUMBER_SEGMENTS_Y - 1; i >= 0; i--)
            {
                labelsY3[i] = String.format("%d", (int) (k * segment + min));
                k++;
            }
            break;
        // X labels run left to right from min. Each value is divided by 1000 and truncated to a
        // long before formatting. For example, max 60000 gives steps of 15000 and passes 0, 15,
        // 30, 45 and 60 to formatTime.
        case X:
            labelsX = new String[NUMBER_SEGMENTS_X];
            segment = (max - min) / (float) (NUMBER_SEGMENTS_X - 1);
            for (int i = 0; i < NUMBER_SEGMENTS_X; i++)
            {
            	labelsX[i] = ComputationUtil.formatTime((long) ((i * segment + min)/1000f), "%02d:%02d:%02d");
            }
        default:
            break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // width leaves a right margin of one border, while graphwidth removes two borders on each
        // side. A 400 px wide view with a 12 px border gives width 388, graphwidth 352 and
        // horstart 24. The grid then runs from 24 to 376, which is 24 + 352.
        float height = getHeight();
        float width = getWidth() - border;

        // Two borders above the plot hold the titles, and two below hold the X labels and the X
        // title.
        float graphheight = height - border * 4;
        float graphwidth = getWidth() - border * 4;

        float horstart = xStart;
        drawGrid(canvas, graphheight, horstart, width);

        // Titles
        canvas.drawText(titleX, horstart + graphwidth / 2f, height - 4f, paintTitleX);
        // All three series titles share one baseline at 1.5 borders. Y1 starts at the left grid
        // edge, Y2 ends at the right edge and Y3 is centred between them.
        canvas.drawText(titleY1, horstart, (int) (border * 1.5), paintTitleY1);
        canvas.drawText(titleY2, horstart + graphwidth, (int) (border * 1.5), paintTitleY2);
        canvas.drawText(titleY3, horstart + graphwidth / 2, (int) (border * 1.5), paintTitleY3);

        // Label and series drawing needs every label array. A view where only some series have
        // been given values shows just the grid and titles.
        if ((isSetY1 || isSetY2 || isSetY3) && labelsX != null && labelsY1 != null
                && labelsY2 != null && labelsY3 != null)
        {
            // vers and hors are gap counts, 3 and 4, so labels are spaced along the same lines
            // that drawGrid draws.
            int vers = labelsY1.length - 1;
            int hors = labelsX.length - 1;
            float y;
            float x;

            for (int i = 0; i < labelsY1.length; i++)
            {
                // Same y as the i-th grid line, so each label lines up with its line; index 0 is
                // the top line.
                y = border * 2 + (graphheight / vers) * i;
                // Label placement depends on which series are visible. With all three, Y1 and Y3
                // share the left side, with Y1 just below each line and Y3 just above it, and Y2
                // goes right. With two, the first goes left and the second right; with one, it
                // goes left. Each case sets the Y2 and Y3 alignments again because those paints
                // are shared and keep whatever alignment an earlier draw left.
                if (isSetY1 && isSetY2 && isSetY3)
                {
                    paintLabelY2.setTextAlign(Align.LEFT);
                    paintLabelY3.setTextAlign(Align.RIGHT);
                    canvas.drawText(labelsY1[i], horstart - padding, textSizeLabel + y, paintLabelY1);
                    // Adding textSizeLabel / 2.5 moves the baseline down by 40% of the label size,
                    // so the text sits roughly centred on its line. For example, a 25 px label
                    // size gives an offset of 10.
                    canvas.drawText(labelsY2[i], horstart + graphwidth + padding, (int) (textSizeLabel / 2.5) + y, paintLabelY2);
                    canvas.drawText(labelsY3[i], horstart - padding, y - padding, paintLabelY3);

                }
                else if (isSetY1 && isSetY2)
                {
                    paintLabelY2.setTextAlign(Align.LEFT);
                    canvas.drawText(labelsY1[i], horstart - padding, (int) (textSizeLabel / 2.5) + y, paintLabelY1);
                    canvas.drawText(labelsY2[i], horstart + graphwidth + padding, (int) (textSizeLabel / 2.5) + y, paintLabelY2);
                }
                else if (isSetY1 && isSetY3)
                {
                    paintLabelY3.setTextAlign(Align.LEFT);
                    canvas.drawText(labelsY1[i], horstart - padding, (int) (textSizeLabel / 2.5) + y, paintLabelY1);
                    canvas.drawText(labelsY3[i], horstart + graphwidth + padding, (int) (textSizeLabel / 2.5) + y, paintLabelY3);
                }
                else if (isSetY2 && isSetY3)
                {
                    paintLabelY2.setTextAlign(Align.RIGHT);
                    paintLabelY3.setTextAlign(Align.LEFT);
                    canvas.drawText(labelsY2[i], horstart - padding, (int) (textSizeLabel / 2.5) + y, paintLabelY2);
                    canvas.drawText(labelsY3[i], horstart + graphwidth + padding, (int) (textSizeLabel / 2.5) + y, paintLabelY3);
                }
                else
                {
                    if (isSetY1)
                    {
                        canvas.drawText(labelsY1[i], horstart - padding, (int) (textSizeLabel / 2.5) + y, paintLabelY1);
                    }
                    else if (isSetY2)
                    {
                        paintLabelY2.setTextAlign(Align.RIGHT);
                        canvas.drawText(labelsY2[i], horstart - padding, (int) (textSizeLabel / 2.5) + y, paintLabelY2);
                    }
                    else if (isSetY3)
                    {
                        paintLabelY3.setTextAlign(Align.RIGHT);
                        canvas.drawText(labelsY3[i], horstart - padding, (int) (textSizeLabel / 2.5) + y, paintLabelY3);

                    }
                }
            }
            for (int i = 0; i < labelsX.length; i++)
            {
                // X labels are spaced graphwidth / 4 apart. The first is left-aligned and the last
                // right-aligned so neither runs past the grid ends. The shared paint's alignment
                // is reset on every pass.
                x = horstart + (graphwidth / hors) * i;
                if(i == labelsX.length - 1)
                {
                	paintLabelX.setTextAlign(Align.RIGHT);
                }
                else if (i == 0)
                {
                	paintLabelX.setTextAlign(Align.LEFT);
                }
                else
                {
                	paintLabelX.setTextAlign(Align.CENTER);
                }
                canvas.drawText(labelsX[i], x, height - border - padding, paintLabelX);
            }
            if (type == BAR)
            {
                if (getMax(valuesY1) != getMin(valuesY1))
                {
                    float datalength = valuesY1.length;
                    float colwidth = (width - 2 * border) / datalength;
                    float rat;
                    float h;
                    float val;
                    for (int i = 0; i < valuesY1.length; i++)
                    {
                        val = valuesY1[i] - getMin(valuesY1);
                        rat = val / (getMax(valuesY1) - getMin(valuesY1));
                        h = graphheight * rat;
                        canvas.drawRect((i * (colwidth) + horstart), (border - h + graphheight),
                                (i * (colwidth) + horstart) + (colwidth) - 1, (height - (border - 1)), paintGrid);
                    }
                }
            }
            else
            {
                // Each visible series is scaled to its own range, mapping its min and max to the
                // bottom and top of the plot. Series with different units therefore use the same
                // height.
                if (isSetY1)
                {
                    paintLineGraph(canvas, COLOR_Y1, valuesY1, width, getMin(valuesY1), getMax(valuesY1) - getMin(valuesY1), graphheight, mY1Style);
                }
                if (isSetY2)
                {
                	paintLineGraph(canvas, COLOR_Y2, valuesY2, width, getMin(valuesY2), getMax(valuesY2) - getMin(valuesY2), graphheight, mY2Style);
                }
                if (isSetY3)
                {
                    paintLineGraph(canvas, COLOR_Y3, valuesY3, width, getMin(valuesY3), getMax(valuesY3) - getMin(valuesY3), graphheight, mY3Style);
                }
            }
        }
    }

    /**
     * Draws NUMBER_SEGMENTS_Y horizontal lines from the plot's left edge to one border short of
     * width, which is two borders from the view's right side. The last line, at 2 * border +
     * graphheight, is the plot baseline and is drawn darker.
     */
    private void drawGrid(Canvas canvas, float graphheight, float horstart, float width)
    {
        // GRID
        float y;
        for (int i = 0; i < NUMBER_SEGMENTS_Y; i++)
        {
            // For graphheight 300 and border 12 the lines fall at 24, 124, 224 and 324.
            y = border * 2 + (graphheight / (NUMBER_SEGMENTS_Y - 1)) * i;
            if (i < NUMBER_SEGMENTS_Y - 1)
            {
                // The colour is set on every pass because paintGrid is shared, and the last line
                // leaves it dark for the next frame.
                paintGrid.setColor(COLOR_GRID);
            }
            else
            {
                paintGrid.setColor(COLOR_GRID_DARK);
            }
            canvas.drawLine(horstart, y, width - border, y, paintGrid);
        }
    }

    private void drawLineGraph(Canvas canvas, int color, float[] values, float width, float min, float diff, float graphheight)
    {
        float colwidth;
        float halfcol;
        float x1;
        float y1;
        float x2;
        float y2;
        float lasth = 0;
        float rat;
        float h;
        float val;
        if (getMax(values) != min)
        {
                colwidth = (width - 3 * border) / values.length;
                halfcol = colwidth / 2f;
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(color);
                paint.setStrokeWidth(strokeWidth);
                for (int i = 0; i < values.length; i++)
                {
                    val = values[i] - min;
                    rat = val / diff;
                    h = graphheight * rat;
                    if (i > 0)
                    {
                        x1 = (((i - 1) * colwidth) + (1 + xStart)) + halfcol;
                        y1 = (border - lasth + graphheight) + border;
                        x2 = (((i) * colwidth) + (1 + xStart)) + halfcol;
                        y2 = (border - h + graphheight) + border;
                        canvas.drawLine(x1, y1, x2, y2, paint);
                    }
                    lasth = h;
                }
        }
    }

    /**
     * Draws a series as opaque segments between neighbouring points, then draws a path under them
     * with lower alpha in the given style. Point i sits at x = i * colwidth + 1 + xStart +
     * colwidth / 2, where colwidth = (width - 3 * border) / values.length. Its y is 2 * border +
     * graphheight - graphheight * (value - min) / diff. For 10 values, width 388 and border 12,
     * colwidth is 35.2 and the first x is 42.6. Value 15 with min 0, diff 30 and graphheight 200
     * gives y = 24 + 200 - 100 = 124.
     */
    private void paintLineGraph(Canvas canvas, int color, float[] values, float width, float min, float diff, float graphheight, Style style)
    {
        float colwidth;
        float halfcol;
        float x1;
        float y1;
        float x2;
        float y2;
        float lasth = 0;
        float rat;
        float h;
        float val;
        // A flat series, where max equals min, draws nothing. This also keeps diff from being zero
        // in the division below.
        if (getMax(values) != min)
        {
            colwidth = (width - 3 * border) / values.length;
            halfcol = colwidth / 2f;

            Path path = new Path();

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(style);
            for (int i = 0; i < values.length; i++)
            {
                val = values[i] - min;
                rat = val / diff;
                h = graphheight * rat;
                // Each step draws the segment from the previous point to this one, so an array
                // with a single value draws no segment.
                if (i > 0)
                {
                    x1 = (((i - 1) * colwidth) + (1 + xStart)) + halfcol;
                    y1 = (border - lasth + graphheight) + border;
                    x2 = (((i) * colwidth) + (1 + xStart)) + halfcol;
                    y2 = (border - h + graphheight) + border;
                    // A negative value ends the series. The path drops to the baseline at this x
                    // and the loop stops, so no later point is drawn.
                    if (values[i] < 0)
                    {

                        path.lineTo(x2, 2 * border + graphheight);
                        break;
                    }
                    // A segment with any coordinate that rounds to 0 is skipped, both on the
                    // canvas and in the path.
                    if (Math.round(x1) != 0 && Math.round(x2) != 0 && Math.round(y1) != 0 && Math.round(y2) != 0)
                    {
                        // The first segment opens the path on the baseline under point 0 and rises
                        // to it. Later segments extend it through each previous point, and the
                        // final one adds the last point and drops back to the baseline, so the
                        // path outlines the area under the line.
                        if (i == 1)
                        {
                            path.moveTo(x1, 2 * border + graphheight);
                            path.lineTo(x1, y1);
                        }
                        else
                        {
                            path.lineTo(x1, y1);
                        }
                        if (i == values.length - 1)
                        {
                            path.lineTo(x2, y2);
                            path.lineTo(x2, 2 * border + graphheight);
                        }
                        canvas.drawLine(x1, y1, x2, y2, paint);
                    }
                }
                lasth = h;
            }
            // Alpha is lowered only after every segment has been drawn, so only the area path is
            // translucent.
            paint.setAlpha(ALPHA_FILL);
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Returns 0 for an empty array. Otherwise it starts from Integer.MIN_VALUE and keeps the
     * largest entry, negatives included; {-5, 3, 7} gives 7.
     */
    private float getMax(float[] v)
    {
        float max = 0f;
        if (v.length != 0)
        {
            max = Integer.MIN_VALUE;
            for (int i = 0; i < v.length; i++)
            {
                if (v[i] > max)
                {
                    max = v[i];
                }
            }
        }
        return max;
    }

    /**
     * Returns 0 for an empty array. Otherwise it returns the smallest non-negative entry, so {-5,
     * 3, 7} gives 3; if no entry is non-negative, Integer.MAX_VALUE as a float is returned.
     */
    private float getMin(float[] v)
    {
        float min = Integer.MAX_VALUE;
        if (v.length != 0)
        {
            for (int i = 0; i < v.length; i++)
            {
            	if (v[i] >= 0)
            	{
	                if (v[i] < min)
	                {
	                    min = v[i];
	                }
            	}
            }
        }
        else min = 0;
        return min;
    }

    /**
     * Title setters only replace the text, and the change shows on the next draw.
     */
    public void setTitleY1(String titleY1)
    {
        this.titleY1 = titleY1;
    }

    public void setTitleY2(String titleY2)
    {
        this.titleY2 = titleY2;
    }

    public void setTitleY3(String titleY3)
    {
        this.titleY3 = titleY3;
    }

    public void setTitleX(String titleX)
    {
        this.titleX = titleX;
    }
}
