package com.lantano.trends;

import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.lantano.trends.models.Separator;
import com.lantano.trends.models.Trend;
import com.lantano.trends.models.base.Model;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Idles the main looper while the feed arrives on OkHttp's thread and the cells type in.
 */
public final class TrendsTestSupport {

    private TrendsTestSupport() {
    }

    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("not done in time");
    }

    /** Returns once the grid has data and every visible trend cell shows its whole title. */
    public static void idleUntilTyped(GridView grid) throws InterruptedException {
        idleUntil(() -> grid.getAdapter() != null && typed(grid));
    }

    public static boolean typed(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object model = grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i);
            if (model instanceof Trend
                    && !((TextView) grid.getChildAt(i)).getText().toString().equals(((Trend) model).getTitle())) {
                return false;
            }
        }
        return true;
    }

    /** The grid's entries in order: a trend's title, a date heading as "-- date --". */
    public static List<String> cells(GridView grid) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Model model = (Model) grid.getAdapter().getItem(i);
            cells.add(model instanceof Separator ? "-- " + model.getTitle() + " --" : model.getTitle());
        }
        return cells;
    }
}
