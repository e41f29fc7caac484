/*
 * On each widget update, draws one random int and writes it as text into the txt view of the
 * widget layout, for every widget id passed in.
 */
package com.elderex.shayaribazar.managers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.util.Log;
import android.widget.RemoteViews;

import com.elderex.shayaribazar.R;

import java.util.Random;

public class ExampleAppWidgetProvider extends AppWidgetProvider {
    @Override

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // nextInt() spans the whole int range, so the shown text can be negative, e.g. "-12345".
        int rand = new Random().nextInt();
        Log.e("rand", "" + rand);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setTextViewText(R.id.txt, "" + rand);

        // One RemoteViews is applied to all ids, so every widget instance shows the same number.
        appWidgetManager.updateAppWidget(appWidgetIds, views);


    }
}
