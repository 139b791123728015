package com.fenvivel.pedometerwidgetlite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ResetStepsBroadcast extends BroadcastReceiver {
	private int appWidgetId = 0;
	
	@Override  // called when the broadcast occurs
	public void onReceive(Context context, Intent intent) {
		// obtain the widget just tapped by the user
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// -1 marks an intent with no widget id, and then no steps are reset.
		if (appWidgetId != -1) {
			// reset the step value of the corresponding widget
			BaseConstants.setStepsValue(context, appWidgetId, 0L);
			
			// initiate an alarm (through the alarm manager) to refresh the widget that was just clicked
			Intent widgetUpdate = new Intent(context, PedometerWidget.class);
			widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The RUNNING entry must exist for this widget, because a null would throw when
			// unboxed.
			boolean running = (Boolean) BaseConstants.getPreferences(context, appWidgetId).get(BaseConstants.RUNNING);
			if (!running) {
				// "one time run": a stopped widget still gets refreshed once
				BaseConstants.setOneTimeRun(context, appWidgetId, true);
				widgetUpdate.putExtra(BaseConstants.ONE_TIME_RUN, appWidgetId);
			}
			widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
			// The per-widget data URI keeps each widget's PendingIntent separate, since extras are
			// ignored when intents are matched. FLAG_UPDATE_CURRENT then replaces the extras.
			widgetUpdate.setData(Uri.withAppendedPath(
					Uri.parse(BaseConstants.URI_SCHEME + "://widget/refresh/"), 
					String.valueOf(appWidgetId)));
			PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// RTC at the current time fires at once, but it does not wake a sleeping device.
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), newPending);
		}
	}
}
