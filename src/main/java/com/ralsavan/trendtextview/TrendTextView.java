package com.ralsavan.trendtextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that types its text in, one character at a time, with a cursor drawn after the typed
 * part. The text itself stays a plain String of the typed characters.
 */
public class TrendTextView extends TextView {

    private static final long TYPING_DELAY_MILLIS = 60;
    private static final float SHADOW_RADIUS = 3;

    private final Handler handler = new Handler();
    private final Paint cursorPaint = new Paint();
    private TrendTextViewListener trendTextViewListener;
    private String textToType = "";
    private int typedLength;

    private final Runnable typeNextCharacter = new Runnable() {
        @Override
        public void run() {
            // A text set from outside since the last character ends the typing.
            if (!getText().toString().equals(textToType.substring(0, typedLength))) {
                return;
            }
            if (typedLength < textToType.length()) {
                typedLength++;
                setText(textToType.substring(0, typedLength));
                handler.postDelayed(this, TYPING_DELAY_MILLIS);
            } else if (trendTextViewListener != null) {
                trendTextViewListener.onFinished();
            }
        }
    };

    public TrendTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cursorPaint.setColor(Color.TRANSPARENT);
    }

    /**
     * Types the text in from empty; the listener hears onFinished once the whole text stands.
     */
    public void animateText(String text) {
        stop();
        textToType = text;
        typedLength = 0;
        setText("");
        handler.postDelayed(typeNextCharacter, TYPING_DELAY_MILLIS);
    }

    /**
     * Halts any typing still running; the text stays as it is.
     */
    public void stop() {
        handler.removeCallbacks(typeNextCharacter);
    }

    /**
     * @param color a colour value; transparent hides the cursor
     */
    public void setCursorColor(int color) {
        cursorPaint.setColor(color);
        invalidate();
    }

    public void showShadow(boolean show) {
        setShadowLayer(show ? SHADOW_RADIUS : 0, 1, 1, Color.BLACK);
    }

    public void setTrendTextViewListener(TrendTextViewListener trendTextViewListener) {
        this.trendTextViewListener = trendTextViewListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        if (layout == null || Color.alpha(cursorPaint.getColor()) == 0) {
            return;
        }
        int line = layout.getLineCount() - 1;
        float left = getCompoundPaddingLeft() + layout.getLineRight(line);
        float top = getTotalPaddingTop() + layout.getLineTop(line);
        float bottom = getTotalPaddingTop() + layout.getLineBottom(line);
        canvas.drawRect(left, top, left + getTextSize() / 10, bottom, cursorPaint);
    }
}
