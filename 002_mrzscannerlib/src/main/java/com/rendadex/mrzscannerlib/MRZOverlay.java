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
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

class MRZOverlay extends RelativeLayout {
    /**
     * Static, so every overlay instance shares one scan area, and each constructor call or
     * setScanAreaScaled replaces it for all of them.
     */
    private static PercentRect scanArea = new PercentRect(0, 0, 100, 100);
    public static final PercentRect portraitFront = new PercentRect(5, 10, 90, 35);
    public static final PercentRect portraitBack = new PercentRect(5, 55, 90, 35);
    public static final PercentRect landscapeFront = new PercentRect(3, 18, 46, 64);
    public static final PercentRect landscapeBack = new PercentRect(51, 18, 46, 64);


    private boolean drawn = false;
    private final Bitmap borderBitmap;
    private final Bitmap rotatedBitmap90;
    private final Bitmap rotatedBitmap180;
    private final Bitmap rotatedBitmap270;

    private final Context context;

    enum OverlayColor {
        OVERLAY_COLOR_GREEN,
        OVERLAY_COLOR_YELLOW
    }

    public MRZOverlay(final Context context, AttributeSet attrs) {
        // The default scan area is given as percentages of the view: 10% from left, 20% from top,
        // 80% wide and 60% high.
        this(context, attrs, 10, 20, 80, 60);
    }

    public MRZOverlay(final Context context, AttributeSet attrs, int left, int top, int width, int height) {
        super(context, attrs);
        this.context = context;
        scanArea = new PercentRect(left, top, width, height);

        Bitmap bmp = BitmapLoader.loadBitmap(context, R.drawable.amrz_ic_scan_border);
        borderBitmap = bmp;
        // The rotations accumulate on the same matrix (90, then 270, then 540 degrees in total)
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        rotatedBitmap90 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        // The matrix is not reset, so this bitmap is rotated by the 90 degrees already applied
        // plus this call's 180.
        matrix.postRotate(180);
        rotatedBitmap180 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        matrix.postRotate(270);
        rotatedBitmap270 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

        fadeAnimation = new AlphaAnimation(1, 0);
        fadeAnimation.setInterpolator(new AccelerateInterpolator());
        fadeAnimation.setStartOffset(0);
        fadeAnimation.setDuration(1500);
        fadeAnimation.setFillAfter(true);
    }

    private void drawGuide(Canvas canvas) {
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Any state other than SCANNING_FRONT highlights the back card.
        boolean isFrontSide = MRZCore.overlayState == MRZOverlayState.SCANNING_FRONT;
        int titleTextSize = LayoutUtils.dpToPx(18.0f, getContext());
        int stepHeight = LayoutUtils.dpToPx(50.0f, getContext());
        int secondaryColor = Color.parseColor("#1374CD");
        int frontActiveColor = isFrontSide ? Color.WHITE : secondaryColor;
        int backActiveColor = !isFrontSide ? Color.WHITE : secondaryColor;
        float borderRadius = 20;
        // Corner radii go in x/y pairs for top-left, top-right, bottom-right and bottom-left. Only
        // the top corners are rounded, so the header band follows the card's top edge and stays
        // square at the bottom.
        float[] roundBorders = new float[] {
                borderRadius, borderRadius, borderRadius, borderRadius,
                0, 0, 0, 0 };
        
        PercentRect frontPercent = portrait ? MRZOverlay.portraitFront : MRZOverlay.landscapeFront;
        RectF frontRect = toPixelRect(frontPercent);
        RectF frontFacePart = new RectF(frontRect.left, frontRect.top, frontRect.right, frontRect.top + stepHeight);
        PercentRect backPercent = portrait ? MRZOverlay.portraitBack : MRZOverlay.landscapeBack;
        RectF backRect = toPixelRect(backPercent);
        RectF backSidePart = new RectF(backRect.left, backRect.top, backRect.right, backRect.top + stepHeight);
        Path background = new Path();
        background.addRect(new RectF(0, 0, getWidth(), getHeight()), Path.Direction.CW);
        // With EVEN_ODD the rounded card rect becomes a hole, so only the area outside the active
        // card is dimmed.
        background.addRoundRect(isFrontSide ? frontRect : backRect, borderRadius, borderRadius, Path.Direction.CW);
        background.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(background, createPaint(Color.parseColor("#66000000"), Paint.Style.FILL));
        Path front = new Path();
        front.addRoundRect(frontRect, borderRadius, borderRadius, Path.Direction.CW);
        Path back = new Path();
        back.addRoundRect(backRect, borderRadius, borderRadius, Path.Direction.CW);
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
        Paint textPainter = new Paint();
        // Titles use the opposite colour to their header fill, so the text contrasts with the band
        // it sits on (white on blue, or blue on white).
        textPainter.setColor(backActiveColor);
        textPainter.setTextSize(titleTextSize);
        textPainter.setTextAlign(Paint.Align.CENTER);
        // Offsetting the centre by half of (descent + ascent) centres the glyphs vertically,
        // because ascent is negative. For example, ascent -14 and descent 4 shift the baseline 5
        // px below centre.
        canvas.drawText("Step 1: Scan ID's front", frontFacePart.centerX(), frontFacePart.centerY() -
                (textPainter.descent() + textPainter.ascent()) / 2.0f, textPainter);
        textPainter.setColor(frontActiveColor);
        canvas.drawText("Step 2: Scan ID's back", backSidePart.centerX(), backSidePart.centerY() -
                (textPainter.descent() + textPainter.ascent()) / 2.0f, textPainter);
    }

    private Paint createPaint(int color, Paint.Style style) {
        Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        frontPaint.setColor(color);
        frontPaint.setStyle(style);
        frontPaint.setStrokeWidth(LayoutUtils.dpToPx(3.0f, getContext()));
        frontPaint.setAntiAlias(true);
        return frontPaint;
    }

    private void drawCornerMarks(Canvas canvas, PercentRect rect, int color) {
        // Skips drawing when the percent rect is empty (all fields summing to 1 or less) or before
        // the view has been laid out.
        if (rect.left + rect.top + rect.width + rect.height <= 1 || getHeight() <= 0) return;
        float x = rect.left / 100.0f * getWidth();
        float y = rect.top / 100.0f * getHeight();
        float w = rect.width / 100.0f * getWidth();
        float h = rect.height / 100.0f * getHeight();
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(borderBitmap, x, y + h - borderBitmap.getHeight(), paint);
        canvas.drawBitmap(rotatedBitmap90, x, y, paint);
        canvas.drawBitmap(rotatedBitmap180, x + w - borderBitmap.getWidth(), y + h - borderBitmap.getHeight(), paint);
        canvas.drawBitmap(rotatedBitmap270, x + w - borderBitmap.getWidth(), y, paint);
    }

    public void setScanArea(float left, float top, float width, float height) {
        setScanAreaScaled(left, top, width, height, 1, 1);
    }
    public void setScanAreaScaled(float left, float top, float width, float height, float scaleX, float scaleY) {
        scanArea = LayoutUtils.scaleRect(left, top, width, height, scaleX, scaleY, false);
        // Before the first draw there is nothing to refresh, because the first onDraw reads the
        // current scanArea anyway.
        if (drawn) invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (MRZCore.overlayState == MRZOverlayState.NORMAL)
            drawCornerMarks(canvas, scanArea, Color.WHITE);
        else
            drawGuide(canvas);
        drawn = true;
    }

    /**
     * Converts a percentage rect to pixels. On a 1080 px wide view, left 5 gives 54 px and width
     * 90 gives 972 px, so right is 1026.
     */
    RectF toPixelRect(PercentRect rect) {
        float left = rect.left / 100.0f * getWidth();
        float top = rect.top / 100.0f * getHeight();
        float width = rect.width / 100.0f * getWidth();
        float height = rect.height / 100.0f * getHeight();
        return new RectF(left, top, left + width, top + height);
    }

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
         * Corners are read as four x,y pairs in drawing order. Arrays of any other length are
         * ignored and leave the previous corners in place.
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
            // These scales are computed before the null check. Without corners imageWidth is 0 and
            // the result is infinite, but nothing is drawn in that case.
            float scaleX = (float) getWidth() / imageWidth;
            float scaleY = (float) getHeight() / imageHeight;
            if (corners != null && corners.length == 4) {
                Path path = new Path();
                path.moveTo(corners[0].x * scaleX, corners[0].y * scaleY);
                for (int i = 1; i < corners.length; i++) {
                    path.lineTo(corners[i].x * scaleX, corners[i].y * scaleY);
                }
                path.lineTo(corners[0].x * scaleX, corners[0].y * scaleY);
                path.close();
                canvas.drawPath(path, fillPaint);
                // One paint is used both for the outline and for the filled corner dots, so its
                // style is set before each use.
                strokePaint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, strokePaint);
                strokePaint.setStyle(Paint.Style.FILL);
                for (Point point : corners) {
                    canvas.drawCircle(point.x * scaleX, point.y * scaleY, 5.0f, strokePaint);
                }
            }
        }

        public void updateCorners(int[] corners, int width, int height, OverlayColor color) {
            if (color == OverlayColor.OVERLAY_COLOR_GREEN) {
                // The alpha byte keeps the fill translucent (0x61, about 38%) and the outline
                // mostly opaque (0xE5, about 90%).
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
    Animation fadeAnimation;
    public void showCorners(final int[] corners, final int width, final int height, final OverlayColor color) {
        // Drops any detection whose array does not hold exactly 8 values or that has a zero
        // coordinate.
        if (corners.length != 8 || corners[0] == 0 || corners[1] == 0 || corners[2] == 0 || corners[3] == 0
                || corners[4] == 0 || corners[5] == 0 || corners[6] == 0 || corners[7] == 0)
            return;
        // Runs on the main thread so that adding the view and starting the animation happen on the
        // UI thread even when this is called from elsewhere.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (quadView == null) {
                    quadView = new QuadView(context);
                    addView(quadView);
                }
                //set points here
                quadView.updateCorners(corners, width, height, color);
                //start animation here
                quadView.clearAnimation();
                quadView.startAnimation(fadeAnimation);
            }
        });
    }
}
