/*
 * Checks TrendsGridAdapter.getView for one trend and one date heading. A trend cell starts empty
 * and types its title in, and takes the text size and colour resource stored on its Trend. Reusing
 * the same cell for a heading, even while it is still typing, leaves the date shown in the
 * heading's colours.
 */
package com.lantano.trends.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lantano.trends.R;
import com.lantano.trends.models.Separator;
import com.lantano.trends.models.Trend;
import com.lantano.trends.models.base.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrendsGridAdapterTest {

    @Test
    public void aTrendCellTypesItsTitleInKeepingItsSizeAndADateCellShowsAtOnce() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        Trend trend = new Trend();
        trend.setTitle("Snow Day");
        TrendsGridAdapter adapter = new TrendsGridAdapter(context,
                new ArrayList<Model>(Arrays.asList(trend, new Separator("December 13, 2026"))));

        // Passing a null convertView makes the adapter create a fresh cell; its text is still
        // empty here because typing steps run later on the main looper.
        TextView cell = (TextView) adapter.getView(0, null, parent);
        assertEquals("", cell.getText().toString());
        // The adapter stores the chosen size on the Trend in sp, so converting it through the
        // display metrics must give the cell's size in pixels.
        float size = trend.getTextSize();
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                context.getResources().getDisplayMetrics()), cell.getTextSize(), 0.01);
        assertEquals(ContextCompat.getColor(context, trend.getColor()), ((ColorDrawable) cell.getBackground()).getColor());
        // "Snow Day" has 8 characters; at one step every 60 ms, typing ends at about 540 ms, well
        // inside two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Snow Day", cell.getText().toString());

        // Rebound, the trend keeps its size; rebound to a date heading while typing, the date stays.
        assertEquals(cell, adapter.getView(0, cell, parent));
        // Rebinding must reuse the stored size rather than pick a new one.
        assertEquals(size, trend.getTextSize(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        adapter.getView(1, cell, parent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The expected heading text ends in a space.
        assertEquals("December 13, 2026 ", cell.getText().toString());
        assertEquals(Color.WHITE, ((ColorDrawable) cell.getBackground()).getColor());
        assertEquals(ContextCompat.getColor(context, R.color.date_trend), cell.getCurrentTextColor());
    }
}
