/*
 * Runs the app once under Robolectric with native graphics, so the saved picture holds real
 * pixels. A StubServer serves the chosen feed folder, and its URL goes into trends.url before the
 * activity is built. The run then waits until every visible trend cell has typed its whole title,
 * so the printed cells and the picture show finished text. The server is stopped in the finally
 * block whether the run completes or throws.
 */
package com.lantano.trends;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lantano.trends.presentation.TrendsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import server.StubServer;

/**
 * The app's start under Robolectric, its host: serves the feed stand-in on this machine, builds
 * TrendsActivity, prints the toolbar title and the grid's cells, and writes target/trends.png.
 * Run by the README's start command; -Dtrends.feeds=FOLDER serves another feed folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrendsStart {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(new File(System.getProperty("trends.feeds", "stubs/feeds")));
        // Set before buildActivity so that the activity built next fetches its feed from this
        // server.
        System.setProperty("trends.url", server.feedUrl());
        try {
            TrendsActivity activity = Robolectric.buildActivity(TrendsActivity.class).setup().get();
            GridView grid = (GridView) activity.findViewById(R.id.gridView);
            // Without this wait the feed, which arrives off the main thread, and the per-character
            // typing would still be running, so cells would print empty or half typed.
            TrendsTestSupport.idleUntilTyped(grid);

            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            // When the feed is unreachable or unreadable, the adapter has no entries, so the empty
            // view's text is printed to show what the screen says.
            if (grid.getAdapter().isEmpty()) {
                System.out.println(((TextView) activity.findViewById(android.R.id.empty)).getText());
            }
            for (String cell : TrendsTestSupport.cells(grid)) {
                System.out.println(cell);
            }

            View window = activity.getWindow().getDecorView();
            // The bitmap is sized to the decor view, so the picture covers the whole window,
            // toolbar and grid alike.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new android.graphics.Canvas(bitmap));
            File png = new File("target/trends.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
