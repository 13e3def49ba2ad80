/*
 * Places a widget with the shadow AppWidgetManager and increments the zen counter twice. Each
 * increment pushes fresh views to the placed widget, whose today and total lines must both read 2.
 */
package com.example

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZenWidgetTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun blockedItemRefreshesThePlacedWidget() {
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val id = widgets.createWidget(ZenWidgetProvider::class.java, R.layout.zen_widget)
        ZenCounter.incrementCounter(context)
        ZenCounter.incrementCounter(context)
        // Reads the views the provider last pushed for this widget id.
        val view = widgets.getViewFor(id)
        assertEquals("Денес: 2", view.findViewById<TextView>(R.id.zen_widget_today).text.toString())
        assertEquals("Вкупно: 2", view.findViewById<TextView>(R.id.zen_widget_total).text.toString())
    }
}
