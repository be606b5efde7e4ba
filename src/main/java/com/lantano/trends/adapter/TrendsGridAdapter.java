package com.lantano.trends.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;

import com.ralsavan.trendtextview.TrendTextView;
import com.lantano.trends.R;
import com.lantano.trends.models.Separator;
import com.lantano.trends.models.Trend;
import com.lantano.trends.models.base.Model;
import com.lantano.trends.presentation.RandomUtils;

import java.util.ArrayList;

/**
 * Backs the grid with one list that mixes Trend cells and Separator date cells. Every element must
 * be one of these two, or the Separator cast in getView throws ClassCastException.
 */
public class TrendsGridAdapter extends BaseAdapter {

    private static final String COLOR_DATE_CELL_DEFAULT = "#FFFFFF";
    private static final int DEFAULT_TEXT_SIZE = 26;

    private ArrayList<Model> objectList = new ArrayList<>();
    private final LayoutInflater inflater;
    private final Context context;

    public TrendsGridAdapter(Context context, ArrayList<Model> trendsList) {
        this.context = context ;
        this.objectList = trendsList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list shows an empty grid.
        return objectList != null ? objectList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return objectList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final TrendsGridAdapterHolder holder;

        // Rows are recycled, so the holder caches the TrendTextView lookup. Every style a cell
        // type relies on must be set again on each bind.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.item_trend, parent, false);
            holder = new TrendsGridAdapterHolder();
            holder.trendText = convertView
                    .findViewById(R.id.trendItemText);
            convertView.setTag(holder);

        }else {

            holder = (TrendsGridAdapterHolder) convertView.getTag();
        }

        if (objectList.get(position) instanceof Trend) {

            final Trend trend = ((Trend) objectList.get(position));
            // Read before fillTrendCell clears the text.
            int delayMillis = getDelayMillis(holder, trend);
            fillTrendCell(holder, trend);
            // The animation runs later on this thread's looper. By then the recycled view may be
            // bound to another position, so animTrendCell checks the cell state first.
            Handler handlerAnim = new Handler();
            Runnable runnableAnim = new Runnable() {
                @Override
                public void run() {
                    animTrendCell(holder, trend);
                }
            };
            handlerAnim.postDelayed(runnableAnim, delayMillis);

        } else {
            Separator separator = (Separator)objectList.get(position);
            fillDateCell(holder, separator);
        }

        return convertView;
    }

    private int getDelayMillis(TrendsGridAdapterHolder holder, Trend trend) {
        // Only then is there a random delay of getRandomNum(0, 3) whole seconds, times 1000.
        // Otherwise the animation is posted with no delay.
        if (holder.trendText.getText().equals(trend.getTitle())) {
            return RandomUtils.getRandomNum(0, 3)*1000;
        }
        return 0;
    }

    /**
     * Get the date cell with the style required
     * @param holder TrendsGridAdapterHolder
     * @param separator Separator holding the date
     */
    private void fillDateCell(TrendsGridAdapterHolder holder, Separator separator) {

        //Set the color of the date_trend text
        holder.trendText.setTextColor(ContextCompat
                .getColor(context, R.color.date_trend));

        //Set transparent cursor color
        holder.trendText.setCursorColor(ContextCompat
                .getColor(context, android.R.color.transparent));

        //Set Gravity to center the text
        holder.trendText.setGravity(Gravity.CENTER);

        //Stop the TrendTextView
        holder.trendText.stop();

        //Hide the shadow
        holder.trendText.showShadow(false);

        //Set DEFAULT_TEXT_SIZE
        holder.trendText.setTextSize(DEFAULT_TEXT_SIZE);

        //Set the background color
        holder.trendText.setBackgroundColor(Color.parseColor(COLOR_DATE_CELL_DEFAULT));

        //Set the date text
        holder.trendText.setText(separator.getTitle() + " ");
    }

    /**
     * Get the trend cell with the style required
     * @param holder TrendsGridAdapterHolder
     * @param trend Trend to be placed in the cell
     */
    private void fillTrendCell(final TrendsGridAdapterHolder holder, Trend trend) {

        //Clear the text
        holder.trendText.setText("");

        //Set the color of the trend text
        holder.trendText.setTextColor(ContextCompat
                .getColor(context, android.R.color.white));

        //Set white cursor color
        holder.trendText.setCursorColor(ContextCompat
                .getColor(context, android.R.color.white));

        //Align the text to the start, vertically centered
        holder.trendText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        //Show the shadow
        holder.trendText.showShadow(true);

        //Stored text size, -1 when not assigned yet
        float textSize = trend.getTextSize();

        //Get a random text size
        if (textSize == -1) {
            // The bounds are doubled before the draw and the draw is halved. This keeps the size
            // within the configured minTextSize to maxTextSize range.
            textSize = RandomUtils.getRandomNum(
                    context.getResources().getInteger(R.integer.minTextSize) * 2,
                    context.getResources().getInteger(R.integer.maxTextSize) * 2)
                    / 2;

            // The size is stored on the Trend so rebinding the same item keeps the same size. -1
            // means no size has been picked yet.
            trend.setTextSize(textSize);
        }

        //Set the text size
        holder.trendText.setTextSize(textSize);

        //Get a random color
        trend.setColor(RandomUtils.getRandomColor());

        //Set the background
        holder.trendText.setBackgroundColor(ContextCompat
                .getColor(context, trend.getColor()));

    }

    /**
     * Get the trend cell with the style required and animated
     * @param holder TrendsGridAdapterHolder
     * @param trend Trend to be placed in the cell
     */
    private void animTrendCell(final TrendsGridAdapterHolder holder, Trend trend){

        // Animates only while the text is still empty, as fillTrendCell left it. A view rebound to
        // a Separator has non-empty text, so it is skipped.
        if(holder.trendText.getText().equals("")) {

            holder.trendText.animateText(trend.getTitle());
            Animation anim = AnimationUtils.loadAnimation(context, RandomUtils.getRandomAnim());
            holder.trendText.startAnimation(anim);
        }
    }

    /**
     * Holds the view lookup cached in the row tag.
     */
    static class TrendsGridAdapterHolder
    {
        TrendTextView trendText;
    }
}
