/*
 * Draws the scanning overlay that sits on top of the camera preview. onDraw reads the shared
 * MRZCore.overlayState. In NORMAL it puts four tinted corner markers around the static
 * currentRect, which setRect, updateRect, setScanArea and setScanAreaScaled replace. In the
 * ID-session states it draws a two-step guide with a dimmed background, two rounded frames and
 * step labels. The scan rectangles are held in percent of the view and turned into pixels at draw
 * time. showCorners posts its work to the main thread and hands each detected quadrilateral to a
 * lazily added child view, which draws it scaled to its own size and then fades it out.
 */
package com.rendadex.mrzscannerlib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * This class is responsible for drawing corners for MRZ documents and other scannable documents
 */
class MRZOverlay extends RelativeLayout {

    /**
     * Corner marker drawable, drawn unrotated at a rectangle's bottom-left; the three fields below
     * hold rotated copies for the other corners.
     */
    private Bitmap borderBitmap;
    private Bitmap borderBitmap90;
    private Bitmap borderBitmap180;
    private Bitmap borderBitmap270;
    /**
     * Becomes true at the end of the first onDraw and is never reset; updateRect and
     * setScanAreaScaled call invalidate only once it is set.
     */
    private boolean drawn = false;
    /**
     * Kept so the posted Runnable in showCorners can build the corner child view.
     */
    private Context context;
    /**
     * Created on the first showCorners call and reused afterwards.
     */
    private CornerOverlayView cornerView;
    /**
     * Fades the detected quadrilateral from full opacity to invisible over 1500 ms, and through
     * setFillAfter keeps it invisible until the next detection restarts it.
     */
    Animation fadeAnimation;

    /**
     * MRZCore passes green for a read whose check digits are valid and for document outlines, and
     * yellow for a read whose check digits are not.
     */
    enum OverlayColor {
        OVERLAY_COLOR_GREEN,
        OVERLAY_COLOR_YELLOW
    }

    /**
     * Default constructor class is used to draw corners for MRZ scanner.
     *
     * @param context - Current application context
     * @param attrs   - Attributes
     */
    public MRZOverlay(Context context, AttributeSet attrs) {
        // Default scan area: 10% from the left, 20% from the top, 80% wide and 60% high.
        this(context, attrs, 10, 20, 80, 60);

    }

    /**
     * Constructor with custom cropping rectangle
     *
     * @param context - Current application context
     * @param attrs   - Attributes
     * @param x       - X coordinate of the cropping rectangle
     * @param y       - Y coordinate of the cropping rectangle
     * @param width   - Width of the cropping rectangle
     * @param height  - Height of the cropping rectangle
     */
    public MRZOverlay(Context context, AttributeSet attrs, int x, int y, int width, int height) {
        super(context, attrs);
        this.context = context;
        // A layout with no background skips its own onDraw, where the frame and the guide are drawn.
        setWillNotDraw(false);
        // currentRect is static, so each new overlay also replaces the rectangle that any other
        // instance draws.
        currentRect = new ScanRect(x, y, width, height);
        borderBitmap = ImageUtils.loadBitmap(context, R.drawable.amrz_ic_scan_border);
        Matrix m = new Matrix();
        m.postRotate(90);
        borderBitmap90 = Bitmap.createBitmap(borderBitmap, 0, 0, borderBitmap.getWidth(), borderBitmap.getHeight(), m, true);

        // postRotate adds to the existing matrix, so this copy is turned 270 degrees in total and
        // the next copy 540, which equals 180.
        m.postRotate(180);
        borderBitmap180 = Bitmap.createBitmap(borderBitmap, 0, 0, borderBitmap.getWidth(), borderBitmap.getHeight(), m, true);

        m.postRotate(270);
        borderBitmap270 = Bitmap.createBitmap(borderBitmap, 0, 0, borderBitmap.getWidth(), borderBitmap.getHeight(), m, true);

        fadeAnimation = new AlphaAnimation(1, 0);
        fadeAnimation.setInterpolator(new AccelerateInterpolator());
        fadeAnimation.setStartOffset(0);
        fadeAnimation.setDuration(1500);
        fadeAnimation.setFillAfter(true);
    }

    /**
     * Shared by every MRZOverlay instance; holds x, y, width and height in percent, which
     * drawRectCorners converts to pixels.
     */
    private static ScanRect currentRect = new ScanRect(0, 0, 100, 100);

    /**
     * Fixed ID-session frames in percent. In portrait the back uses passportRect and the front
     * frontRect, two full-width bands stacked one above the other. In landscape backRect (left)
     * and idFrontRect (right) sit side by side. MRZCore.updateOverlayRect picks the same pairs, so
     * the frame drawn matches the region scanned.
     */
    public static final ScanRect passportRect = new ScanRect(5, 10, 90, 35);
    public static final ScanRect frontRect = new ScanRect(5, 55, 90, 35);
    public static final ScanRect backRect = new ScanRect(3, 18, 46, 64);
    public static final ScanRect idFrontRect = new ScanRect(51, 18, 46, 64);

    /**
     * The label point, like the rectangles, is given in percent of the view size.
     */
    private void drawLabel(Canvas canvas, String value, Point point, boolean isPortrait) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // The gap and font size scale with height in portrait and with width in landscape. For
        // example, 2000 px gives a gap of 10 and a 46 px font.
        int gap = (int) ((isPortrait ? getHeight() : getWidth()) * 0.005f);
        int fontSize = (int) ((isPortrait ? getHeight() : getWidth()) * 0.023f);
        paint.setTextSize(fontSize);
        Rect bounds = new Rect();
        paint.getTextBounds(value, 0, value.length(), bounds);

        // Text is centred horizontally on the label point, with its baseline gap+fontSize above it.
        int posx = (int) (point.x / 100.0f * getWidth() - bounds.width() / 2);
        int posy = (int) (point.y / 100.0f * getHeight() - gap - fontSize);

        canvas.drawText(value, posx, posy, paint);
    }

    private void drawRectCorners(Canvas canvas, ScanRect rect, int overlayColor) {
        // Skips a rectangle whose four values sum to at most 1, such as an all-zero one, and a
        // view not yet laid out (height 0).
        if (rect.x + rect.y + rect.width + rect.height <= 1 || getHeight() <= 0) {
            return;
        }
        float posx = rect.x / 100.0f * getWidth(); //convert from percent to pixels
        float posy = rect.y / 100.0f * getHeight();
        float width = rect.width / 100.0f * getWidth();
        float height = rect.height / 100.0f * getHeight();
        float bottom = posy + height;
        float right = posx + width;

        final Paint paint = new Paint();

        // SRC_IN keeps the marker's alpha shape but replaces its pixels with overlayColor, so one
        // drawable serves every color.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(overlayColor, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(colorFilter);

        // Markers are offset by the bitmap size so they stay inside the rectangle: on a 1080 px
        // wide view with x 10 and width 80, left is 108 and right is 972, and the right-hand
        // markers start at 972 minus the bitmap width.
        canvas.drawBitmap(borderBitmap, posx, bottom - borderBitmap.getHeight(), paint);
        canvas.drawBitmap(borderBitmap90, posx, posy, paint);
        canvas.drawBitmap(borderBitmap180, right - borderBitmap.getWidth(), bottom - borderBitmap.getHeight(), paint);
        canvas.drawBitmap(borderBitmap270, right - borderBitmap.getWidth(), posy, paint);
    }

    public void setRect(float x, float y, float width, float height) {
        updateRect(x, y, width, height, 1,1);
    }

    /**
     * Both setters store what ScannerUtils.getCropRegion returns, which onDraw then treats as
     * percentages; scaleX and scaleY go to it unchanged.
     */
    public void updateRect(float x, float y, float width, float height, float scaleX, float scaleY) {
        currentRect = ScannerUtils.getCropRegion(x, y, width, height, scaleX, scaleY, false);
        if (drawn) {
            invalidate();
        }
    }

    /**
     * Same effect as setRect: unscaled, so both factors are 1.
     */
    public void setScanArea(float left, float top, float width, float height) {
        setScanAreaScaled(left, top, width, height, 1, 1);
    }
    public void setScanAreaScaled(float left, float top, float width, float height, float scaleX, float scaleY) {
        currentRect = ScannerUtils.getCropRegion(left, top, width, height, scaleX, scaleY, false);
        // Before the first draw there is nothing to refresh, because the first onDraw reads the
        // currentRect anyway.
        if (drawn) invalidate();
    }

    /**
     * Draws the ID-session two-step guide; the side that MRZCore.overlayState names is white and
     * the other one uses the secondary blue.
     */
    private void drawGuide(Canvas canvas) {
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean isFrontSide = MRZCore.overlayState == MRZOverlayState.SCANNING_FRONT;
        int titleTextSize = ScannerUtils.dpToPx(18.0f, getContext());
        int stepHeight = ScannerUtils.dpToPx(50.0f, getContext());
        int secondaryColor = Color.parseColor("#1374CD");
        int frontActiveColor = isFrontSide ? Color.WHITE : secondaryColor;
        int backActiveColor = !isFrontSide ? Color.WHITE : secondaryColor;
        float borderRadius = 20;
        // Eight radii, two per corner in the order top-left, top-right, bottom-right, bottom-left,
        // so the header tab is rounded only on top and meets the frame body with square corners.
        float[] roundBorders = new float[] {
                borderRadius, borderRadius, borderRadius, borderRadius,
                0, 0, 0, 0 };
        
        ScanRect frontPercent = portrait ? MRZOverlay.frontRect : MRZOverlay.idFrontRect;
        RectF frontRect = toPixelRect(frontPercent);
        RectF frontFacePart = new RectF(frontRect.left, frontRect.top, frontRect.right, frontRect.top + stepHeight);
        ScanRect backPercent = portrait ? MRZOverlay.passportRect : MRZOverlay.backRect;
        RectF backRect = toPixelRect(backPercent);
        RectF backSidePart = new RectF(backRect.left, backRect.top, backRect.right, backRect.top + stepHeight);
        Path background = new Path();
        // The whole view and the active frame form one path; with EVEN_ODD fill their overlap is
        // left out, so everything except the active frame is dimmed with semi-transparent black.
        background.addRect(new RectF(0, 0, getWidth(), getHeight()), Path.Direction.CW);
        background.addRoundRect(isFrontSide ? frontRect : backRect, borderRadius, borderRadius, Path.Direction.CW);
        background.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(background, createPaint(Color.parseColor("#66000000"), Paint.Style.FILL));
        Path front = new Path();
        front.addRoundRect(frontRect, borderRadius, borderRadius, Path.Direction.CW);
        Path back = new Path();
        back.addRoundRect(backRect, borderRadius, borderRadius, Path.Direction.CW);
        // Both outlines share one stroke paint whose color is switched between the two draws.
        Paint paint = createPaint(frontActiveColor, Paint.Style.STROKE);
        canvas.drawPath(front, paint);
        paint.setColor(backActiveColor);
        canvas.drawPath(back, paint);

        paint = createPaint(frontActiveColor, Paint.Style.FILL);
        Path framePart = new Path();
        framePart.addRoundRect(frontFacePart, roundBorders, Path.Direction.CW);
        canvas.drawPath(framePart, paint);
        framePart = new Path();
        framePart.addRoundRect(backSidePart, roundBorders, Path.Direction.CW);
        paint.setColor(backActiveColor);
        canvas.drawPath(framePart, paint);
        // Each label is drawn in the other side's color so it contrasts with its own tab: the
        // active tab is white with blue text, the inactive one blue with white text.
        Paint textPainter = new Paint();
        textPainter.setColor(backActiveColor);
        textPainter.setTextSize(titleTextSize);
        textPainter.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative and descent positive, so subtracting half their sum lowers the
        // baseline until the text sits vertically centred in the tab.
        canvas.drawText("Step 2: Scan ID's front", frontFacePart.centerX(), frontFacePart.centerY() -
                (textPainter.descent() + textPainter.ascent()) / 2.0f, textPainter);
        textPainter.setColor(frontActiveColor);
        canvas.drawText("Step 1: Scan ID's back", backSidePart.centerX(), backSidePart.centerY() -
                (textPainter.descent() + textPainter.ascent()) / 2.0f, textPainter);
    }

    /**
     * Anti-aliased paint with a 3 dp stroke width, which only affects STROKE style.
     */
    private Paint createPaint(int color, Paint.Style style) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(style);
        paint.setStrokeWidth(ScannerUtils.dpToPx(3.0f, getContext()));
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Draws the same four markers at the same positions as drawRectCorners, with the same guards
     * for an empty rectangle and an unlaid-out view.
     */
    private void drawCornerMarks(Canvas canvas, ScanRect rect, int color) {
        if (rect.x + rect.y + rect.width + rect.height <= 1 || getHeight() <= 0) return;
        float x = rect.x / 100.0f * getWidth();
        float y = rect.y / 100.0f * getHeight();
        float w = rect.width / 100.0f * getWidth();
        float h = rect.height / 100.0f * getHeight();
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(borderBitmap, x, y + h - borderBitmap.getHeight(), paint);
        canvas.drawBitmap(borderBitmap90, x, y, paint);
        canvas.drawBitmap(borderBitmap180, x + w - borderBitmap.getWidth(), y + h - borderBitmap.getHeight(), paint);
        canvas.drawBitmap(borderBitmap270, x + w - borderBitmap.getWidth(), y, paint);
    }

    /**
     * Converts a percent rectangle to pixels: for example, idFrontRect (51, 18, 46, 64) on a
     * 2000x1000 view gives left 1020, top 180, right 1940, bottom 820.
     */
    RectF toPixelRect(ScanRect rect) {
        float left = rect.x / 100.0f * getWidth();
        float top = rect.y / 100.0f * getHeight();
        float width = rect.width / 100.0f * getWidth();
        float height = rect.height / 100.0f * getHeight();
        return new RectF(left, top, left + width, top + height);
    }

    /**
     * @param canvas - Frame on which corners should be drawn
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Any state other than NORMAL is an ID-session step, which gets the guide instead of the
        // corner markers.
        if (MRZCore.overlayState == MRZOverlayState.NORMAL) { //MRZ scan
            drawRectCorners(canvas, currentRect, Color.WHITE);
        } else {
            drawGuide(canvas);
        }
        // Set last, so the setters start invalidating only after a full draw has happened.
        drawn = true;
    }

    /**
     * Expects four x,y pairs in source-frame pixels; a wrong length or any coordinate equal to
     * zero returns without drawing.
     */
    public void showCorners(final int[] corners, final int sourceWidth, final int sourceHeight, final OverlayColor color) {
        if (corners.length != 8 || (corners[0] == 0 || corners[1] == 0 || corners[2] == 0 || corners[3] == 0 || corners[4] == 0 || corners[5] == 0 || corners[6] == 0 || corners[7] == 0) ){
            return;
        }

        // View work is posted to the main looper, so this method may be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() { //execute on UI thread
            @Override
            public void run() {
                // Created lazily on the main thread and added once as the overlay's child; later
                // calls reuse it.
                if (cornerView == null) { //initialize only once
                    cornerView = new CornerOverlayView(context);
                    addView(cornerView);
                }

                cornerView.showCornersWithColor(corners, sourceWidth, sourceHeight, color);

                // Clearing first restarts the fade, so each new detection appears at full opacity
                // even if the previous fade has not finished.
                cornerView.clearAnimation();
                cornerView.startAnimation(fadeAnimation);
            }
        });

    }

    /**
     * Draws the last detected quadrilateral, scaled from the source frame size to its own size, as
     * a translucent filled polygon with an outline and a dot at each corner.
     */
    private static class CornerOverlayView extends View {

        private float sourceWidth;
        private float sourceHeight;
        Point[] corners;
        private Paint fillPaint, strokePaint;

        public CornerOverlayView(Context context) {
            super(context);

            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);

            strokePaint = new Paint();
            strokePaint.setStrokeWidth(3);
        }

        /**
         * Accepts only eight values, read as (x0,y0), (x1,y1), (x2,y2), (x3,y3); on any other
         * length the previous corners and source size stay.
         */
        private boolean setCorners(int[] c, int sourceWidth, int sourceHeight) {
            boolean success = c.length == 8;

            if (success) {
                corners = new Point[4];
                corners[0] = new Point(c[0], c[1]);
                corners[1] = new Point(c[2], c[3]);
                corners[2] = new Point(c[4], c[5]);
                corners[3] = new Point(c[6], c[7]);
                this.sourceWidth = sourceWidth;
                this.sourceHeight = sourceHeight;
            }

            return success;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // This is float division, so before the first setCorners a zero source size gives
            // Infinity rather than an exception, and the null check below then returns. Example: a
            // corner at (960, 540) in a 1920x1080 frame lands at (640, 360) on a 1280x720 view.
            float scaleX = getWidth() / sourceWidth;
            float scaleY = getHeight() / sourceHeight;

            if (corners == null || corners.length != 4) {
                return;
            }

            Path polygonPath = new Path();
            polygonPath.moveTo(corners[0].x * scaleX, corners[0].y * scaleY);
            for (int i = 1; i < corners.length; i++) {
                polygonPath.lineTo(corners[i].x * scaleX, corners[i].y * scaleY);
            }
            polygonPath.lineTo(corners[0].x * scaleX, corners[0].y * scaleY);
            polygonPath.close();

            canvas.drawPath(polygonPath, fillPaint);

            // strokePaint is switched to STROKE for the outline and to FILL for the 5 px corner
            // dots, so its style must be set before each use.
            strokePaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(polygonPath, strokePaint);

            strokePaint.setStyle(Paint.Style.FILL);
            for (Point corner : corners) {
                canvas.drawCircle(corner.x * scaleX, corner.y * scaleY, 5, strokePaint);
            }
        }


        /**
         * Fill colors have a low alpha and stroke colors a high one, so the polygon stays
         * see-through while its edge stays clear.
         */
        public void showCornersWithColor(int[] c, int sourceWidth, int sourceHeight, OverlayColor color) {
            if (color == OverlayColor.OVERLAY_COLOR_GREEN) {
                fillPaint.setColor(0x614CD863);
                strokePaint.setColor(0xE54CD863);
            } else {
                fillPaint.setColor(0x61D8BE4C);
                strokePaint.setColor(0xE5D8B34C);
            }

            if (setCorners(c, sourceWidth, sourceHeight)) {
                // invalidate is posted to the main looper, so the redraw is scheduled there
                // whatever thread calls this.
                new Handler(Looper.getMainLooper()).post(new Runnable() { //execute on UI thread
                    @Override
                    public void run() {
                        invalidate();
                    }
                });

            }
        }
    }

    /**
     * Draws a quadrilateral the same way as CornerOverlayView, with updateCorners in place of
     * showCornersWithColor.
     */
    private static class QuadView extends View {
        Point[] corners;
        private final Paint fillPaint;
        private final Paint strokePaint;
        private float imageWidth;
        private float imageHeight;

        public QuadView(Context context) {
            super(context);
            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            strokePaint = new Paint();
            strokePaint.setStrokeWidth(3.0f);
        }

        /**
         * Same eight-value rule as CornerOverlayView.setCorners: any other length keeps the
         * previous state.
         */
        private boolean setCorners(int[] corners, int imageWidth, int imageHeight) {
            boolean isValid = corners.length == 8;
            if (isValid) {
                this.corners = new Point[4];
                this.corners[0] = new Point(corners[0], corners[1]);
                this.corners[1] = new Point(corners[2], corners[3]);
                this.corners[2] = new Point(corners[4], corners[5]);
                this.corners[3] = new Point(corners[6], corners[7]);
                this.imageWidth = imageWidth;
                this.imageHeight = imageHeight;
            }
            return isValid;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Same scaling as CornerOverlayView: the view size divided by the image size given to
            // setCorners.
            float scaleX = getWidth() / imageWidth;
            float scaleY = getHeight() / imageHeight;
            if (corners != null && corners.length == 4) {
                Path path = new Path();
                path.moveTo(corners[0].x * scaleX, corners[0].y * scaleY);
                for (int i = 1; i < corners.length; i++) {
                    path.lineTo(corners[i].x * scaleX, corners[i].y * scaleY);
                }
                path.lineTo(corners[0].x * scaleX, corners[0].y * scaleY);
                path.close();
                canvas.drawPath(path, fillPaint);
                strokePaint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, strokePaint);
                strokePaint.setStyle(Paint.Style.FILL);
                for (Point point : corners) {
                    canvas.drawCircle(point.x * scaleX, point.y * scaleY, 5.0f, strokePaint);
                }
            }
        }

        /**
         * Sets the green or yellow pair of paints, then stores the corners and posts a redraw only
         * if they were accepted.
         */
        public void updateCorners(int[] corners, int width, int height, OverlayColor color) {
            if (color == OverlayColor.OVERLAY_COLOR_GREEN) {
                fillPaint.setColor(0x614CD863);
                strokePaint.setColor(0xE54CD863);
            } else {
                fillPaint.setColor(0x61D8BE4C);
                strokePaint.setColor(0xE5D8B34C);
            }
            if (setCorners(corners, width, height)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                });
            }
        }
    }

    private QuadView quadView;
}
