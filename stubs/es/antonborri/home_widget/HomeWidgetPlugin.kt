// Replacement for the home_widget Flutter plugin, which is not served here: only getData, which
// returns the SharedPreferences file where the Flutter side stores the widget's data.
package es.antonborri.home_widget

import android.content.Context
import android.content.SharedPreferences

object HomeWidgetPlugin {
    fun getData(context: Context): SharedPreferences =
        context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
}
