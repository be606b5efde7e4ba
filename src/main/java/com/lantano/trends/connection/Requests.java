/*
 * Fetches a country's trend feed over HTTP with OkHttp, parses its XML items into Trend objects
 * and passes the list to the activity through setModels. getInstance hands out one shared instance
 * that owns a single OkHttpClient. The request is enqueued, so parsing and the setModels call run
 * on OkHttp's background thread rather than the caller's. A network failure or any exception while
 * reading or parsing gives the activity an empty list in place of parsed trends.
 */
package com.lantano.trends.connection;

import android.support.annotation.NonNull;

import com.lantano.trends.models.Trend;
import com.lantano.trends.presentation.TrendsActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Requests {

    /**
     * The [[CODE_COUNTRY]] token is replaced by the country code, so "es" yields a query ending in
     * pn=pes.
     */
    private static final String URL_TRENDS = "https://www.google.es/trends/hottrends/atom/feed?pn=p[[CODE_COUNTRY]]";
    private final OkHttpClient okHttpClient;

    /**
     * The field is already created when the class loads, so this normally returns that instance;
     * synchronized guards the lazy check.
     */
    public static synchronized Requests getInstance() {
        if(instance == null) {
            instance = new Requests();
        }
        return instance;
    }

    private static Requests instance = new Requests();

    private Requests() {
        okHttpClient = new OkHttpClient();
    }

    /**
     * Get the trends for the selected country
     * @param activity TrendsActivity
     * @param countryCode Country code selected
     */
    public void getTrends(@NonNull final TrendsActivity activity, @NonNull String countryCode) {

        // The system property trends.url, in the form of URL_TRENDS, points the feed elsewhere.
        String url = System.getProperty("trends.url", URL_TRENDS).replace("[[CODE_COUNTRY]]", countryCode);

        Request request = new Request.Builder()
                .url(url)
                .build();

        // The callback runs on a background thread, so setModels is called off the UI thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Passes an empty list rather than null, so the activity always gets a list on
                // network failure.
                activity.setModels(new ArrayList<Trend>());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Reads the whole body into memory; parsing then works on this copy.
                    String body = response.body().string();

                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();
                    InputStream in = new ByteArrayInputStream(body.getBytes());
                    // With namespaces off, getName returns tag names as written, prefixes
                    // included.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(in, null);

                    activity.setModels(parseXML(parser));

                } catch (Exception ex) {
                    activity.setModels(new ArrayList<Trend>());
                }
            }
        });
    }

    /**
     * Parse the response
     * @param parser XML response from the server
     * @return Trend list
     * @throws XmlPullParserException
     * @throws IOException
     */
    private ArrayList<Trend> parseXML(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {

        ArrayList<Trend> trends = new ArrayList<>();
        int eventType = parser.getEventType();
        Trend currentTrend = null;

        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            String name = null;
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    name = parser.getName();

                    // A new Trend starts at each item tag; title or pubDate tags met before the
                    // first item are skipped because currentTrend is still null.
                    if (name.equalsIgnoreCase("item")) {
                        currentTrend = new Trend();
                    } else if (currentTrend != null){
                        if (name.equalsIgnoreCase("title")){
                            // nextText leaves the parser on the closing title tag, so the next()
                            // call below moves past it.
                            currentTrend.setTitle(parser.nextText());
                        } else if (name.equalsIgnoreCase("pubDate")){
                            currentTrend.setDate(parser.nextText());


                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    // A Trend is added only when its item closes, so trends keep document order.
                    if (name.equalsIgnoreCase("item") && currentTrend != null){
                        trends.add(currentTrend);
                    }
                    break;
            }
            eventType = parser.next();
        }

        return trends;
    }
}
