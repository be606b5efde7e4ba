/*
 * A list entry holding only a title, which setModels in the trends screen inserts as a date
 * heading.
 */
package com.lantano.trends.models;

import android.support.annotation.NonNull;

import com.lantano.trends.models.base.Model;

public class Separator extends Model
{
    public Separator(@NonNull String title)
    {
        super(title);
    }
}
