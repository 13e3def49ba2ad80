/*
 * The home-screen widget with ZenCounter's today and all-time counts. ZenCounter calls
 * onItemBlocked after each increment to redraw every placed widget; ZenWidgetProvider draws the
 * same views on the launcher's own updates.
 */
package com.example

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

object ZenWidgetManager {
    fun onItemBlocked(context: Context) {
        val manager = AppWidgetManager.getInstance(context) ?: return
        val ids = manager.getAppWidgetIds(ComponentName(context, ZenWidgetProvider::class.java))
        if (ids.isNotEmpty()) manager.updateAppWidget(ids, views(context))
    }

    internal fun views(context: Context): RemoteViews =
        RemoteViews(context.packageName, R.layout.zen_widget).apply {
            setTextViewText(R.id.zen_widget_today, "Денес: ${ZenCounter.getTodayCount(context)}")
            setTextViewText(R.id.zen_widget_total, "Вкупно: ${ZenCounter.getAllTimeCount(context)}")
        }
}

class ZenWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetManager.updateAppWidget(appWidgetIds, ZenWidgetManager.views(context))
    }
}
