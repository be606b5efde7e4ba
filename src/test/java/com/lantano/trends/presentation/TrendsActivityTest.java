/*
 * Drives TrendsActivity end to end under Robolectric against a StubServer. The tests cover the
 * grid of trends under date headings, the timed recolouring, the empty view when a feed fails, the
 * country menu and its saved choice, taps on cells, the tutorial, the rate prompt, the ad request,
 * and how setModels groups trends by day. @Before starts a server and puts its URL in trends.url
 * before any activity is built. launch() waits until the visible cells have typed their titles, so
 * assertions see finished cells. Preferences written by one launch in a test are read by later
 * launches in the same test.
 */
package com.lantano.trends.presentation;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.lantano.trends.R;
import com.lantano.trends.models.Trend;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import hotchemi.android.rate.AppRate;
import server.StubServer;

import static com.lantano.trends.TrendsTestSupport.cells;
import static com.lantano.trends.TrendsTestSupport.idleUntil;
import static com.lantano.trends.TrendsTestSupport.idleUntilTyped;
import static com.lantano.trends.TrendsTestSupport.typed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrendsActivityTest {

    /**
     * The four colour resources a trend can be given; colorValues resolves them so they can be
     * compared with cell backgrounds.
     */
    private static final List<Integer> TREND_COLORS =
            Arrays.asList(R.color.red_trend, R.color.blue_trend, R.color.green_trend, R.color.yellow_trend);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;

    @Before
    public void serveFeeds() throws IOException {
        server = serve(new File("stubs/feeds"));
    }

    @After
    public void stopFeeds() {
        server.stop();
    }

    @Test
    public void launchShowsTheSavedCountrysTrendsUnderDateHeadings() throws Exception {
        TrendsActivity activity = launch();
        GridView grid = grid(activity);

        assertEquals("Trends United States", activity.getSupportActionBar().getTitle());
        // The progress bar must be gone once the feed is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // The channel's own title is skipped; a heading goes before each older day.
        assertEquals(Arrays.asList("Winter Storm", "Championship Game", "Holiday Recipes", "-- December 14, 2026 --",
                "Meteor Shower", "Gift Ideas", "-- December 13, 2026 --", "Snow Day", "Flight Delays"), cells(grid));
        // The size bounds come from resources, so the check follows whatever range the app
        // defines.
        int min = activity.getResources().getInteger(R.integer.minTextSize);
        int max = activity.getResources().getInteger(R.integer.maxTextSize);
        // Child i is matched with adapter item i, which holds only while the grid sits at its top,
        // as it does right after launch.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getAdapter().getItem(i) instanceof Trend) {
                Trend trend = (Trend) grid.getAdapter().getItem(i);
                assertTrue(TREND_COLORS.contains(trend.getColor()));
                // The Trend holds a resource id while the cell's background holds a resolved
                // colour, so each is checked against its own form of the four colours.
                assertTrue(colorValues(activity).contains(color(grid.getChildAt(i))));
                assertTrue(trend.getTextSize() >= min && trend.getTextSize() <= max);
            }
        }
    }

    @Test
    public void recoloursEvery15SecondsExceptWhileTheGridScrolls() throws Exception {
        TrendsActivity activity = launch();
        GridView grid = grid(activity);
        // The grid's own scroll listener is taken so scroll states can be fed to it without real
        // touch events.
        AbsListView.OnScrollListener scroll = shadowOf(grid).getOnScrollListener();

        // While a touch scroll is under way, recolouring pauses: across ten 15-second steps, 150
        // seconds in all, the toolbar colour must stay the same.
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        int paused = toolbarColor(activity);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertEquals(paused, toolbarColor(activity));
        }

        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // A run may draw the same colour again (1 in 4): ten runs all doing so is as good as never.
        for (int i = 0; i < 10 && toolbarColor(activity) == paused; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        }
        assertNotEquals(paused, toolbarColor(activity));
        // The page takes the colour paired with the toolbar's.
        int[] toolbarColors = {R.color.blue_trend, R.color.green_trend, R.color.red_trend, R.color.yellow_trend};
        int[] pageColors = {R.color.red_trend, R.color.blue_trend, R.color.yellow_trend, R.color.green_trend};
        // Only the pair whose toolbar colour matches is checked; for example, a blue toolbar at
        // index 0 expects a red page.
        for (int i = 0; i < toolbarColors.length; i++) {
            if (ContextCompat.getColor(activity, toolbarColors[i]) == toolbarColor(activity)) {
                assertEquals(ContextCompat.getColor(activity, pageColors[i]), color(activity.findViewById(R.id.main_layout)));
            }
        }
    }

    @Test
    public void aFeedThatCannotBeReachedOrReadEndsInTheEmptyView() throws Exception {
        // With the server stopped, the feed request cannot connect, and the activity must still
        // settle into the empty view.
        server.stop();
        assertEmptyView(launch());

        File feeds = folder.newFolder();
        // A document cut off inside an unclosed title, so reading it fails.
        Files.write(new File(feeds, "1.xml").toPath(), "<rss><channel><item><title>Cut off".getBytes(StandardCharsets.UTF_8));
        server = serve(feeds);
        assertEmptyView(launch());
    }

    @Test
    public void aCountryPickedFromTheMenuIsShownSavedAndKeptForTheNextLaunch() throws Exception {
        TrendsActivity activity = launch();
        GridView grid = grid(activity);
        // The first toolbar menu item holds the countries as its submenu.
        Menu countries = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().getItem(0).getSubMenu();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < countries.size(); i++) {
            names.add(countries.getItem(i).getTitle().toString());
        }
        // The menu must list the countries array in order, ignoring case.
        List<String> sorted = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(R.array.countries)));
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, names);

        // The old adapter is kept so the wait below can tell when the new country's feed has
        // replaced it.
        ListAdapter before = grid.getAdapter();
        activity.onMenuItemClick(countries.getItem(names.indexOf("United Kingdom")));
        assertEquals("Trends United Kingdom", activity.getSupportActionBar().getTitle());
        idleUntil(() -> grid.getAdapter() != before && typed(grid));
        assertEquals("Boxing Day Sales", cells(grid).get(0));
        // The choice is saved under Country in the TrendsTutorial preferences as the string shown.
        assertEquals("9", activity.getSharedPreferences("TrendsTutorial", Context.MODE_PRIVATE).getString("Country", null));

        // A fresh launch reads that preference, so it opens on the United Kingdom without using
        // the menu.
        TrendsActivity next = launch();
        assertEquals("Trends United Kingdom", next.getSupportActionBar().getTitle());
        assertEquals("Boxing Day Sales", cells(grid(next)).get(0));
    }

    @Test
    public void tappingATrendOpensItsSearchAndTappingAHeadingSelectsIt() throws Exception {
        TrendsActivity activity = launch();
        GridView grid = grid(activity);

        // Position 3 is the first date heading in this feed, after three trends; tapping it starts
        // no activity and only selects it.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(3, grid.getSelectedItemPosition());

        Trend trend = (Trend) grid.getAdapter().getItem(0);
        // Position 0 is the first trend, Winter Storm; the intent its tap produces is then used to
        // build WebViewActivity by hand and check what it shows.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Winter Storm", web.getSupportActionBar().getTitle());
        assertEquals(ContextCompat.getColor(web, trend.getColor()), color(web.findViewById(R.id.toolbar)));
        // URLEncoder turns the space in the title into a plus sign.
        assertEquals("https://www.google.com/search?q=Winter+Storm",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void theTutorialShowsUntilClosedThenStaysHidden() throws Exception {
        TrendsActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorialLayout).getVisibility());

        // Closing the tutorial hides it, and the choice is remembered, so the next launch starts
        // with the tutorial gone.
        activity.findViewById(R.id.closeTutorialButton).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.tutorialLayout).getVisibility());
        assertEquals(View.GONE, launch().findViewById(R.id.tutorialLayout).getVisibility());
    }

    @Test
    public void theRatePromptAppearsOnTheFifthLaunchOnceFiveDaysHavePassed() throws Exception {
        // AppRate keeps the first context it is given; a fresh one reads this test's preferences.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        // After the first launch, the stored install date is moved five days back, so only the
        // number of launches still holds the prompt off.
        launch();
        RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(5)).commit();
        // Launches two to four show no dialog; the fifth launch reaches the count, and the prompt
        // shows.
        for (int launches = 2; launches <= 4; launches++) {
            launch();
            assertNull(ShadowDialog.getLatestDialog());
        }
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theBannerAsksForAnAdAndFlurryFollowsTheActivity() throws Exception {
        ActivityController<TrendsActivity> controller = Robolectric.buildActivity(TrendsActivity.class).setup();
        idleUntilTyped(grid(controller.get()));
        boolean asked = false;
        // The ad request is seen only through its message under the Ads log tag.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Ads")) {
            asked |= log.msg.equals("Starting ad request.");
        }
        assertTrue(asked);
        // Pause, stop and destroy run through the controller to exercise the lifecycle hooks; this
        // part passes if none of them throws.
        controller.pause().stop().destroy();
    }

    @Test
    public void setModelsPutsAHeadingBeforeEachOlderDayAndKeepsUnparsableDates() throws Exception {
        TrendsActivity activity = launch();
        // Worked case: a and b share 30 April, so no heading separates them; c on the 29th gets a
        // heading; d's date cannot be parsed, so d stays in c's day with no heading; e on the 27th
        // gets its own heading. The first day gets no heading.
        activity.setModels(new ArrayList<>(Arrays.asList(trend("a", "Thu, 30 Apr 2026 12:00:00 +0000"),
                trend("b", "Thu, 30 Apr 2026 09:00:00 +0000"), trend("c", "Wed, 29 Apr 2026 12:00:00 +0000"),
                trend("d", "yesterday"), trend("e", "Mon, 27 Apr 2026 12:00:00 +0000"))));
        // Idled so that any posted grid update has run before the cells are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("a", "b", "-- April 29, 2026 --", "c", "d", "-- April 27, 2026 --", "e"),
                cells(grid(activity)));
    }

    /**
     * Sets only the title and date; the colour and text size keep their defaults.
     */
    static Trend trend(String title, String date) {
        Trend trend = new Trend();
        trend.setTitle(title);
        trend.setDate(date);
        return trend;
    }

    private static StubServer serve(File feeds) throws IOException {
        StubServer stubServer = new StubServer(feeds);
        // Each new server sets trends.url, so activities built after this fetch from it.
        System.setProperty("trends.url", stubServer.feedUrl());
        return stubServer;
    }

    private static TrendsActivity launch() throws InterruptedException {
        TrendsActivity activity = Robolectric.buildActivity(TrendsActivity.class).setup().get();
        idleUntilTyped(grid(activity));
        return activity;
    }

    private static GridView grid(TrendsActivity activity) {
        return (GridView) activity.findViewById(R.id.gridView);
    }

    /**
     * Backgrounds checked here must be plain ColorDrawables, or the cast fails.
     */
    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static List<Integer> colorValues(Context context) {
        List<Integer> values = new ArrayList<>();
        for (int color : TREND_COLORS) {
            values.add(ContextCompat.getColor(context, color));
        }
        return values;
    }

    private static int toolbarColor(TrendsActivity activity) {
        return color(activity.findViewById(R.id.toolbar));
    }

    /**
     * Each sign of an empty result is checked separately, so a failure that only hides the
     * spinner, or only empties the adapter, still fails.
     */
    private static void assertEmptyView(TrendsActivity activity) {
        assertEquals(0, grid(activity).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.GONE, grid(activity).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }
}
