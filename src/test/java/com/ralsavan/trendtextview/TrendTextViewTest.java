/*
 * Checks TrendTextView's typing, cursor, stop and shadow. The view posts its typing steps on the
 * main looper, so idling that looper by set amounts moves the typing forward step by step. The
 * cursor is observed by drawing into a canvas that records the colour of each rectangle instead of
 * painting it. JUnit's new instance per test gives each test a fresh view and a finished count of
 * zero.
 */
package com.ralsavan.trendtextview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrendTextViewTest {

    private final TrendTextView view = new TrendTextView(RuntimeEnvironment.getApplication(), null);
    private int finished;

    @Test
    public void animateTextTypesTheTextInBehindACursorAndFinishesOnce() {
        view.setTrendTextViewListener(() -> finished++);
        view.setCursorColor(Color.WHITE);
        view.animateText("Snow");
        assertEquals("", view.getText().toString());
        // 100 ms passes one 60 ms step, so exactly one character is typed.
        idle(100);
        assertEquals("S", view.getText().toString());

        // A single recorded rectangle is the cursor, drawn in the colour that was set.
        List<Integer> cursorColors = drawnRectColors();
        assertEquals(1, cursorColors.size());
        assertEquals(Color.WHITE, (int) cursorColors.get(0));
        view.setCursorColor(Color.TRANSPARENT);
        // A transparent cursor is skipped entirely rather than drawn invisibly.
        assertTrue(drawnRectColors().isEmpty());

        // Reaching the end fires onFinished and posts no further step, so the count is exactly one
        // after the extra time.
        idle(2000);
        assertEquals("Snow", view.getText().toString());
        assertEquals(1, finished);
    }

    @Test
    public void stopHaltsTheTypingAndShowShadowTogglesTheShadow() {
        view.setTrendTextViewListener(() -> finished++);
        view.animateText("Snow");
        idle(100);
        // Stopped after one character, two more seconds type nothing more, and onFinished never
        // comes.
        view.stop();
        idle(2000);
        assertEquals("S", view.getText().toString());
        assertEquals(0, finished);

        view.showShadow(true);
        assertTrue(view.getShadowRadius() > 0);
        view.showShadow(false);
        assertEquals(0, view.getShadowRadius(), 0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<Integer> drawnRectColors() {
        // The view needs a size and a layout before drawing; otherwise getLayout stays null and
        // onDraw returns before drawing the cursor.
        view.setLayoutParams(new ViewGroup.LayoutParams(200, 100));
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
        final List<Integer> colors = new ArrayList<>();
        // The overridden drawRect records each paint colour instead of painting, so only explicit
        // rectangle draws are counted.
        view.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        return colors;
    }
}
