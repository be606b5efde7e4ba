package com.lantano.trends.models.base;

import android.support.annotation.NonNull;

/**
 * A grid entry with a title: a Trend, or a Separator whose title is its day heading.
 */
public abstract class Model
{
    private String title;

    protected Model()
    {
    }

    protected Model(@NonNull String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }
}
