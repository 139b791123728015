package com.fenvivel.pedometerwidgetlite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class StartStopBroadcast extends BroadcastReceiver {
	private int appWidgetId = 0;
	
	@Override  // called when the broadcast occurs (called everytime the start/stop button is clicked)
	// tasked with:
	// 1. switching the running state of the widget
	// 2. sending a command, via an Alarm fired now, to update the widget to reflect the new state
	public void onReceive(Context context, Intent intent) {
		// obtain the widget just tapped by the user
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// -1 means the tap carried no widget id, so the state is left unchanged.
		if (appWidgetId != -1) {
			// obtain the current state
			boolean running = (Boolean) BaseConstants.getPreferences(context, appWidgetId).get(BaseConstants.RUNNING);
			
			// switch the state of the widget
			BaseConstants.setRunning(context, appWidgetId, !running);
			
			// running holds the state before the toggle, so false here means the widget was
			// stopped and is now starting.
			if (!running) { // the widget is made to run, so refresh it once through PedometerWidget
				BaseConstants.setOneTimeRun(context, appWidgetId, true);
				Intent widgetUpdate = new Intent(context, PedometerWidget.class);
				widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				widgetUpdate.putExtra(BaseConstants.ONE_TIME_RUN, appWidgetId);
				widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
				widgetUpdate.setData(Uri.withAppendedPath(
						Uri.parse(BaseConstants.URI_SCHEME + "://widget/refresh/"), 
						String.valueOf(appWidgetId)));
				PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, 
						PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), newPending);
			}
			else { // the widget is being stopped, so cancel the pending update alarm for this widget
				// With no component set, cancel only matches a PendingIntent built with the same
				// action, the "widget/id/" data URI and no target class. Extras play no part in
				// the match.
				Intent widgetUpdate = new Intent();
				widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				widgetUpdate.setData(Uri.withAppendedPath(
						Uri.parse(BaseConstants.URI_SCHEME + "://widget/id/"), 
						String.valueOf(appWidgetId)));
				// Request code 0 is shared by every widget, so only the data URI tells them apart.
				PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, 
						PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarms.cancel(newPending);
				
				// initiate an alarm (through the alarm manager) to refresh the widget
				widgetUpdate = new Intent(context, PedometerWidget.class);
				widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
				widgetUpdate.setData(Uri.withAppendedPath(
						Uri.parse(BaseConstants.URI_SCHEME + "://widget/refresh/"), 
						String.valueOf(appWidgetId)));
				newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, 
						PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				// RTC at the current time fires at once, but it does not wake a sleeping device.
				alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), newPending);
			}
		}
	}
}
