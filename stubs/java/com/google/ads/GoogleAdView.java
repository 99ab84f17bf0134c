// Stands in for the outside ad SDK's ad view. No ad is fetched: a shown ad is a placeholder drawn
// from the request (its size, colours, app name and keyword).
package com.google.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ad view inflated from a layout. Until an ad is shown it measures 0x0 and draws nothing; then it
 * measures the ad format's size (dp) plus its padding.
 */
public class GoogleAdView extends View {
    private c request = null;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GoogleAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows an ad for the request. The size changes only with the format, so a reload of the same
     * format only redraws.
     */
    public void a(c req) {
        q old = request == null ? null : request.format;
        request = req;
        if (req.format != old) {
            requestLayout();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = 0;
        int h = 0;
        if (request != null && request.format != null) {
            float density = getResources().getDisplayMetrics().density;
            w = (int) (request.format.width * density) + getPaddingLeft() + getPaddingRight();
            h = (int) (request.format.height * density) + getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (request == null) {
            return;
        }
        int l = getPaddingLeft();
        int t = getPaddingTop();
        int r = getWidth() - getPaddingRight();
        int b = getHeight() - getPaddingBottom();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(request.bgColor);
        canvas.drawRect(l, t, r, b, paint);
        paint.setColor(request.fillColor);
        canvas.drawRect(l + 4, t + 4, r - 4, b - 4, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(request.borderColor);
        canvas.drawRect(l, t, r - 1, b - 1, paint);

        paint.setStyle(Paint.Style.FILL);
        String title = "Ad: " + request.app;
        String hint = request.keyword == null ? "" : request.keyword;
        paint.setTextSize(Math.max(10, (b - t) / 4));
        // Both lines fit between the 8 px margins.
        float widest = Math.max(paint.measureText(title), paint.measureText(hint));
        if (widest > r - l - 16) {
            paint.setTextSize(paint.getTextSize() * (r - l - 16) / widest);
        }
        paint.setColor(request.textColor);
        canvas.drawText(title, l + 8, t + (b - t) / 2, paint);
        paint.setColor(request.hintColor);
        canvas.drawText(hint, l + 8, b - 8, paint);
    }
}
