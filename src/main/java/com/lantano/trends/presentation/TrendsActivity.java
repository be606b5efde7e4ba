/*
 * Shows a grid of trends for one chosen country, with date headings and colours that change on a
 * timer. onCreate builds the country-name-to-code map, restores the saved code (default "1"),
 * titles the toolbar and calls Requests.getTrends with this activity and that code. setModels
 * takes a trends list, interleaves Separator headings and passes the result to the UI thread,
 * where the shared list field is refilled and a new adapter is set. A Handler runnable recolours
 * the bars and redraws the grid every 15 s while resumed and not scrolling, and picking a country
 * from the menu saves its code and fetches again.
 */
package com.lantano.trends.presentation;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lantano.trends.R;
import com.lantano.trends.adapter.TrendsGridAdapter;
import com.lantano.trends.connection.Requests;
import com.lantano.trends.models.Separator;
import com.lantano.trends.models.Trend;
import com.lantano.trends.models.base.Model;

import hotchemi.android.rate.AppRate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class TrendsActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener, OnClickListener
{
    /**
     * Delay between recolour runs; this timer never fetches data, it only changes colours and
     * redraws.
     */
    private static final long AUTO_REFRESH_MILLISECONDS = TimeUnit.SECONDS.toMillis(15);
    /**
     * One private preferences file holds both the tutorial-closed flag and the chosen country
     * code, which is stored as a decimal string.
     */
    private static final String TRENDS_SHARED = "TrendsTutorial";
    private static final String PREFS_TUTORIAL = "Closed";
    private static final String PREFS_COUNTRY = "Country";
    /**
     * Built with the activity on the main thread, so the recolour runnable runs there and may
     * touch views.
     */
    private final Handler handlerRefresh = new Handler();
    private GridView gridView;
    private Toolbar toolbar;
    private RelativeLayout tutorialLayout;
    private TextView emptyView;
    private TrendsGridAdapter trendsGridAdapter;
    private ProgressBar progressBar;
    /**
     * Replaced by a new instance on each start, and stopHandlerRefresh removes only the instance
     * currently held here.
     */
    private Runnable runnableRefresh;
    /**
     * True from onResume until onPause.
     */
    private boolean resumed;
    /**
     * Country display name to numeric code, ordered ignoring case. It stays null until
     * createCountriesData runs, which is why onCreateOptionsMenu checks it.
     */
    private TreeMap<String, Integer> countries;
    /**
     * The same instance is handed to every adapter, so grid positions index it directly in the
     * click handler below.
     */
    private final ArrayList<Model> list = new ArrayList<>();
    private final OnScrollListener onScrollListener = new OnScrollListener()
    {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            // Any non-idle state (touch scroll or fling) pauses the recolouring; returning to idle
            // restarts it.
            if(scrollState != SCROLL_STATE_IDLE)
                stopHandlerRefresh();
            else
                startHandlerRefresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trends);

        // Runs outside the try, so an error here ends onCreate instead of reaching the fallback in
        // the catch.
        AdRequest adRequest = new AdRequest.Builder().build();
        AdView adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(adRequest);

        try
        {
            emptyView = (TextView) findViewById(android.R.id.empty);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            tutorialLayout = (RelativeLayout) findViewById(R.id.tutorialLayout);

            // Must run before setToolbarCountry and the options menu, since both read countries.
            createCountriesData();

            gridView = (GridView) findViewById(R.id.gridView);
            // The column count comes from an integer resource, so it can differ per device
            // configuration.
            gridView.setNumColumns(getResources().getInteger(R.integer.numColumns));
            gridView.setOnScrollListener(onScrollListener);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Separators share the list with trends. A trend opens WebViewActivity with
                    // its text view, title and colour, while a heading only scrolls the grid to
                    // itself.
                    if(list.get(position) instanceof Trend)
                    {
                        Trend selectedTrend = (Trend) list.get(position);
                        WebViewActivity.launch(TrendsActivity.this, view.findViewById(R.id.trendItemText),
                                selectedTrend.getTitle(), selectedTrend.getColor());
                    }
                    else
                    {
                        gridView.setSelection(position);
                    }
                }
            });
            showTutorial();
            findViewById(R.id.closeTutorialButton).setOnClickListener(this);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setOnMenuItemClickListener(this);
            // Needs both toolbar and tutorialLayout assigned first, because it paints both.
            setLayoutColors(toolbar);
            SharedPreferences trendsPreferences =
                    getSharedPreferences(TRENDS_SHARED, Context.MODE_PRIVATE);
            // With nothing saved yet, code "1" is used for the title, the fetch and later menu
            // changes.
            String defaultCodeCountry = trendsPreferences.getString(PREFS_COUNTRY, "1");
            setToolbarCountry(defaultCodeCountry);
            Requests.getInstance().getTrends(this, defaultCodeCountry);
            appRate();
        } catch(Exception e)
        {
            // Any failure above drops the spinner and lets the grid fall back to its empty view
            // instead of waiting for data.
            gridView.setEmptyView(emptyView);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void appRate()
    {
        // The rate prompt needs five days since install and five launches, and reminds again after
        // three days. The later button shows only below Lollipop. monitor records this launch
        // before the check below.
        AppRate.with(this)
                .setInstallDays(5)
                .setLaunchTimes(5)
                .setRemindInterval(3)
                .setShowLaterButton(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                .monitor();

        AppRate.showRateDialogIfMeetsConditions(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Start Flurry Session
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // End Flurry Session
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        resumed = true;
        startHandlerRefresh();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        resumed = false;
        stopHandlerRefresh();
    }

    private void startHandlerRefresh()
    {
        // Each run recolours the layout and redraws the grid, then reposts itself, so it repeats
        // every 15 s until removed. A run still queued is removed first, so only one ever is.
        stopHandlerRefresh();
        runnableRefresh = new Runnable()
        {
            @Override
            public void run()
            {
                // The adapter stays null until the first data arrives, so early runs skip the
                // recolour but still repost.
                if(trendsGridAdapter != null)
                {
                    setLayoutColors(toolbar);
                    trendsGridAdapter.notifyDataSetChanged();
                }
                handlerRefresh.postDelayed(runnableRefresh, AUTO_REFRESH_MILLISECONDS);
            }
        };
        handlerRefresh.postDelayed(runnableRefresh, AUTO_REFRESH_MILLISECONDS);
    }

    private void stopHandlerRefresh()
    {
        handlerRefresh.removeCallbacks(runnableRefresh);
    }

    private void setToolbarCountry(String defaultCodeCountry)
    {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            // Every entry is checked and the last one whose code matches sets the title. No match
            // leaves the title unchanged. Integer.valueOf throws on a non-numeric code, which in
            // onCreate lands in its catch.
            for(Map.Entry<String, Integer> entry : countries.entrySet())
            {
                if(entry.getValue().equals(Integer.valueOf(defaultCodeCountry)))
                {
                    setTitle(getResources().getString(R.string.app_name) + " " + entry.getKey());
                }
            }
        }
    }

    private void showTutorial()
    {
        SharedPreferences trendsPreferences =
                getSharedPreferences(TRENDS_SHARED, Context.MODE_PRIVATE);
        boolean isCloseTutorial = trendsPreferences.getBoolean(PREFS_TUTORIAL, false);

        // Only the close button writes this flag, so until it is pressed the layout stays as
        // inflated.
        if(isCloseTutorial)
            tutorialLayout.setVisibility(View.GONE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setLayoutColors(Toolbar toolbar)
    {
        // This is a resource ID, so the switch below compares IDs. The main background is always a
        // different colour from the bars: blue gives red, green gives blue, red gives yellow and
        // yellow gives green.
        int toolbarColor = RandomUtils.getRandomColor();
        setStatusBarColor(toolbarColor);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, toolbarColor));
        tutorialLayout.setBackgroundColor(ContextCompat.getColor(this, toolbarColor));
        switch(toolbarColor)
        {
            case R.color.blue_trend:
            {
                findViewById(R.id.main_layout).setBackgroundResource(R.color.red_trend);
                break;
            }
            case R.color.green_trend:
            {
                findViewById(R.id.main_layout).setBackgroundResource(R.color.blue_trend);
                break;
            }
            case R.color.red_trend:
            {
                findViewById(R.id.main_layout).setBackgroundResource(R.color.yellow_trend);
                break;
            }
            case R.color.yellow_trend:
            {
                findViewById(R.id.main_layout).setBackgroundResource(R.color.green_trend);
                break;
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor(int statusBarColor)
    {
        // Status bar colouring exists from API 21. System bar backgrounds must be drawn and
        // translucency cleared for setStatusBarColor to show. Older versions keep the default bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, statusBarColor));
        }
    }

    private void createCountriesData()
    {
        Resources res = getResources();
        // The two arrays are paired by index, so the codes array must be at least as long as the
        // names. A name repeated, even with a different case, keeps the last code.
        final String[] countriesArray = res.getStringArray(R.array.countries);
        final int[] countriesCodesArray = res.getIntArray(R.array.countries_codes);

        // Case-insensitive keys make the location menu, built from this map, alphabetical
        // regardless of case.
        countries = new TreeMap<String, Integer>(new Comparator<String>()
        {
            @Override
            public int compare(String lhs, String rhs)
            {
                return lhs.compareToIgnoreCase(rhs);
            }
        });

        for(int i = 0; i < countriesArray.length; i++)
        {
            countries.put(countriesArray[i], countriesCodesArray[i]);
        }
    }

    /**
     * Input is expected newest first. A Separator goes before each trend whose day is earlier than
     * any seen so far, and the first day gets none. Days 120, 120, 119, 117 give trend, trend,
     * heading 119, trend, heading 117, trend. A trend with an unparsable date skips the
     * check but is still added.
     */
    public void setModels(@NonNull ArrayList<Trend> originModels)
    {
        // Built apart from the list field, which is touched only on the UI thread.
        ArrayList<Model> newGroupedModels = new ArrayList<>();
        // -1 works as "no baseline yet" because real values are year * 1000 plus the day, always
        // far above it. If the first date fails to parse, the next parseable trend becomes the
        // baseline.
        int lastDayYear = -1;

        for(Trend oldModel : originModels)
        {
            try
            {
                if(lastDayYear == -1)
                    lastDayYear = parseDateStringToDayOfYear(oldModel.getDate());
                int modelDayYear = parseDateStringToDayOfYear(oldModel.getDate());
                // Only a strictly lower value adds a heading. Days 120 then 121 add none, and the
                // baseline stays 120.
                if(modelDayYear < lastDayYear)
                {
                    lastDayYear = modelDayYear;
                    // The heading text is the trend's date in the device's long date style.
                    newGroupedModels.add(
                            new Separator(parseDateStringToLocaleDateString(oldModel.getDate())));
                }
            } catch(Exception e)
            {
                // Wrong date format
            }
            newGroupedModels.add(oldModel);
        }


        setGetViewAdapter(newGroupedModels);
    }

    private int parseDateStringToDayOfYear(@NonNull String dateStringToParse)
            throws Exception
    {
        // English locale so day and month names parse whatever the device language.
        // Calendar.getInstance uses the device time zone, so day boundaries are local.
        SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(sdf.parse(dateStringToParse));
        // The year is folded in, so a day of last year is lower than any day of this one.
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);

    }

    private String parseDateStringToLocaleDateString(@NonNull String dateStringToParse)
            throws Exception
    {
        SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        return dateFormat.format(sdf.parse(dateStringToParse));
    }

    private void setGetViewAdapter(@NonNull final ArrayList<Model> newList)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The empty view is attached only now, so during loading the spinner shows instead
                // of the empty text. Setting the adapter then shows either the grid or the empty
                // view, which also undoes the GONE set while switching country.
                gridView.setEmptyView(emptyView);
                progressBar.setVisibility(View.GONE);
                // Clear and addAll keep the same list instance that the click handler reads.
                list.clear();
                list.addAll(newList);
                trendsGridAdapter = new TrendsGridAdapter(TrendsActivity.this, list);
                gridView.setAdapter(trendsGridAdapter);
                trendsGridAdapter.notifyDataSetChanged();
                // Restarts the recolour timer stopped while loading; while paused, onResume does.
                if(resumed)
                    startHandlerRefresh();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Country items are added with default IDs, so onMenuItemClick tells them apart by title
        // alone. This parent item is skipped by comparing titles.
        SubMenu subMenu = menu.addSubMenu(0, 0, 1, getString(R.string.location))
                .setIcon(R.drawable.ic_action_web_site);
        MenuItemCompat.setShowAsAction(subMenu.getItem(), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        if(countries != null)
        {
            for(Map.Entry<String, Integer> country : countries.entrySet())
            {
                subMenu.add(country.getKey());
            }
        }

        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        if(!menuItem.getTitle().equals(getString(R.string.location)))
        {
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null)
            {
                try
                {
                    // The timer stops and the grid hides behind the spinner until
                    // setGetViewAdapter brings them back.
                    stopHandlerRefresh();
                    gridView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    String countryName = menuItem.getTitle().toString();
                    getSupportActionBar().setTitle(
                            getResources().getString(R.string.app_name) + " " + countryName);
                    SharedPreferences.Editor trendsPreferencesEditor =
                            getSharedPreferences(TRENDS_SHARED, Context.MODE_PRIVATE).edit();
                    // The code is saved before fetching, so the next launch restores this country
                    // even if the request fails.
                    trendsPreferencesEditor.putString(PREFS_COUNTRY,
                            String.valueOf(countries.get(countryName)))
                            .apply();
                    Requests.getInstance()
                            .getTrends(this, String.valueOf(countries.get(countryName)));
                } catch(Exception e)
                {
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.closeTutorialButton:
            {
                tutorialLayout.setVisibility(View.GONE);
                SharedPreferences.Editor trendsPreferencesEditor =
                        getSharedPreferences(TRENDS_SHARED, Context.MODE_PRIVATE).edit();
                // Makes showTutorial hide the layout on every later launch.
                trendsPreferencesEditor.putBoolean(PREFS_TUTORIAL, true).apply();
                break;
            }
        }
    }
}
