package com.lantano.trends.models;

import com.lantano.trends.models.base.Model;

/**
 * A hot search of the feed: its title, its publication date as the feed gives it, and the colour
 * resource and text size its cell was given.
 */
public class Trend extends Model
{
    private String date;
    private int color;
    /**
     * -1 until the adapter picks a size.
     */
    private float textSize = -1;

    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public int getColor()
    {
        return color;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public float getTextSize()
    {
        return textSize;
    }

    public void setTextSize(float textSize)
    {
        this.textSize = textSize;
    }
}
