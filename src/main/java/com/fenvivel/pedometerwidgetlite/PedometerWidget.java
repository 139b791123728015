/*
 * Runs each home-screen pedometer widget: on every update broadcast it samples the accelerometer,
 * counts a step when the summed reading moves more than three units from the stored baseline, and
 * redraws the count with its tap actions. Sensor state lives in static fields shared by all
 * widgets in the process, and the listener only stores the latest values, so a reading taken
 * during one update reflects events received since earlier registrations. Repeating alarms keyed
 * by a per-widget data URI drive the updates: onReceive starts them for running widgets when an
 * update arrives from outside the app, and onDeleted cancels them and removes the widget's stored
 * keys.
 */
package com.fenvivel.pedometerwidgetlite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.util.List;
import java.util.Map;

public class PedometerWidget extends AppWidgetProvider {
    
	static SensorManager sManager;
	static List<Sensor> sensors;
    static Sensor accelSensor;
	/**
	 * Latest accelerometer values, or null until the first sensor event; onUpdate treats null as
	 * no reading.
	 */
	static float[] mValues;
	private static final SensorEventListener mySensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
			
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Only the array reference is kept; the sum is computed later from whatever array was
			// last delivered.
			mValues = event.values;
		}
    };
	
	/**
	 * Registers the shared listener on the first accelerometer at UI rate on every call, then
	 * returns the truncated sum of the last x, y and z values, e.g. 0.4, 9.8 and -1.2 give 0 + 9 +
	 * -1 = 8. Without an accelerometer the result starts as a random 0 to 359, which a later sum
	 * replaces only once mValues has been set.
	 */
	public static int getAccellTotal(Context context) {
		int total = 0;
		
		sManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensors = sManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if(sensors.size() > 0) {
	        accelSensor = sensors.get(0);
	        sManager.registerListener(mySensorListener, accelSensor, SensorManager.SENSOR_DELAY_UI);
        } else {
        	total = (int) (Math.random() * 360);
		}
        
		if(mValues != null) {
			int x = (int) mValues[0];
			int y = (int) mValues[1];
			int z = (int) mValues[2];
			
			total = x + y + z;
		}
		
		return total;
	}
	
	@Override
	public void onEnabled(Context context) {

		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		for (int appWidgetId : appWidgetIds) {
			RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget);

			Map<String, Object> config = BaseConstants.getPreferences(context, appWidgetId);
			// Each cast relies on getPreferences having put every key; prevVal is the total that
			// counted the last step, not the previous sample.
			long prevVal = (Long) config.get(BaseConstants.PEDO_VALUE);
			boolean running = (Boolean) config.get(BaseConstants.RUNNING);
			boolean oneTimeRun = (Boolean) config.get(BaseConstants.ONE_TIME_RUN);
			int colorSelected = (Integer) config.get(BaseConstants.TEXT_COLOR);
			long steps = (Long) config.get(BaseConstants.STEPS);
			
			if(running) {
				long currVal = 0;
				try {
					currVal = getAccellTotal(context);
				} catch(Exception e) {
				}
				
				// With no reading yet, which includes having no accelerometer, the total is the
				// baseline, so no step counts.
				if(mValues == null) {
					currVal = prevVal;
				}
				
				// Counts at most one step per update when the total leaves the band of three
				// around the baseline; e.g. with baseline 10, totals 14 or 6 count a step and
				// become the new baseline, while totals 7 through 13 change nothing.
				if((currVal > (prevVal + 3)) || (currVal < (prevVal - 3))) {
					BaseConstants.setPedoValue(context, appWidgetId, currVal);

					steps = steps+1;
					BaseConstants.setStepsValue(context, appWidgetId, steps);
				}
			} else if(sManager != null) {
				// A stopped widget releases the accelerometer; a running one registers it again.
				sManager.unregisterListener(mySensorListener);
			}
			remoteView.setTextViewText(R.id.pedo_type, "Steps");
			remoteView.setTextViewText(R.id.pedo_val, ""+steps);
			remoteView.setTextColor(R.id.pedo_type, colorSelected);
			remoteView.setTextColor(R.id.pedo_val, colorSelected);
			
			if(running) {
				remoteView.setImageViewResource(R.id.status_icon, R.drawable.running);
			} else {
				remoteView.setImageViewResource(R.id.status_icon, R.drawable.stopped);
			}

			// The start/stop and reset intents share action, data and request code but name
			// different components, so their PendingIntents stay distinct; the widget-id URI keeps
			// each widget's copies apart.
			Intent startStopIntent = new Intent(context, StartStopBroadcast.class);
			startStopIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			startStopIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			startStopIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
			startStopIntent.setData(Uri.withAppendedPath(Uri.parse(BaseConstants.URI_SCHEME + "://widget/refresh/"), String.valueOf(appWidgetId)));
			PendingIntent startStopPending = PendingIntent.getBroadcast(context, 0, startStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteView.setOnClickPendingIntent(R.id.pedo_type, startStopPending);
			remoteView.setOnClickPendingIntent(R.id.pedo_val, startStopPending);

			Intent resetStepsIntent = new Intent(context, ResetStepsBroadcast.class);
			resetStepsIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			resetStepsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			resetStepsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
			resetStepsIntent.setData(Uri.withAppendedPath(Uri.parse(BaseConstants.URI_SCHEME + "://widget/refresh/"), String.valueOf(appWidgetId)));
			PendingIntent resetStepsPending = PendingIntent.getBroadcast(context, 0, resetStepsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteView.setOnClickPendingIntent(R.id.refresh_icon, resetStepsPending);
			
			Intent configureIntent = new Intent(context, PedometerConfig.class);
			configureIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
			configureIntent.setData(Uri.withAppendedPath(Uri.parse(BaseConstants.URI_SCHEME + "://widget/refresh/"), String.valueOf(appWidgetId)));
			// Tapping the configure icon opens the configuration activity for this widget.
			PendingIntent configurePending = PendingIntent.getActivity(context, 0, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteView.setOnClickPendingIntent(R.id.configure_icon, configurePending);
			
			appWidgetManager.updateAppWidget(appWidgetId, remoteView);
			
			// The flag is cleared first so this alarm is set only once; it wakes the device,
			// repeats every 500 ms and replaces any alarm holding an equal PendingIntent for this
			// widget.
			if(oneTimeRun) {
				BaseConstants.setOneTimeRun(context, appWidgetId, false);
				// Run an update immediately
				Intent widgetUpdate = new Intent();
				widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
				widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(BaseConstants.URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
				
				// Create an endless loop which calls update widget on the specified interval
				PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 500, newPending);
			}
		}
	}

	@Override
    public void onReceive(Context context, Intent intent) {
		// Deletion is handled here from the single id extra; other actions end in the base class
		// dispatch.
		final String action = intent.getAction();

        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                onDeleted(context, new int[] { widgetId });
            }
        } else if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
        	String scheme = intent.getScheme();
        	// Updates carrying this app's scheme come from its own alarms and go straight to
        	// onUpdate; any other update starts a 500 ms alarm for each running widget, so
        	// counting resumes after the host's own update.
        	if(!BaseConstants.URI_SCHEME.equals(scheme)) {
	        	int[] widgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
	
	        	for (int widgetId : widgetIds) {
	        		if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	        			Map<String, Object> config = BaseConstants.getPreferences(context, widgetId);
	        			boolean running = (Boolean) config.get(BaseConstants.RUNNING);
 						if(running) {
 							// Run an update immediately
 							Intent widgetUpdate = new Intent();
 							widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
 							widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
 							widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(BaseConstants.URI_SCHEME + "://widget/id/"), String.valueOf(widgetId)));
 							
 							// Create an endless loop which calls update widget on the specified interval
 							PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
 							AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
 							alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 500, newPending);
	        			}
	        		}
	        	}
        	}
        	// The base class forwards the update to onUpdate with the ids from the extras.
        	super.onReceive(context, intent);
        } else {
	        super.onReceive(context, intent);
        }
	}


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
			// Cancel the repeating update alarm of this widget
			Intent widgetUpdate = new Intent();
			widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			// Extras are ignored when PendingIntents are compared, so this intent with the same
			// action, data and request code matches the widget's alarm even though it carries
			// EXTRA_APPWIDGET_ID instead of the ids array.
			widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(BaseConstants.URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
			
			PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarms.cancel(newPending);
			
        	// Removes all seven per-widget keys, so a later read for this id returns defaults.
        	SharedPreferences config = context.getSharedPreferences(BaseConstants.CONFIG_NAME, Context.MODE_PRIVATE);
        	SharedPreferences.Editor configEditor = config.edit();
        	configEditor.remove(String.format(BaseConstants.CONFIGURED, appWidgetId));
        	configEditor.remove(String.format(BaseConstants.STEPS, appWidgetId));
        	configEditor.remove(String.format(BaseConstants.PEDO_VALUE, appWidgetId));
        	configEditor.remove(String.format(BaseConstants.RUNNING, appWidgetId));
        	configEditor.remove(String.format(BaseConstants.ONE_TIME_RUN, appWidgetId));
        	configEditor.remove(String.format(BaseConstants.METRIC_MODE, appWidgetId));
        	configEditor.remove(String.format(BaseConstants.TEXT_COLOR, appWidgetId));
        	configEditor.commit();
        }
        // The listener is shared, so this stops sensor events for every widget; running ones
        // register it again in getAccellTotal on their next update.
        if(sManager != null) {
        	sManager.unregisterListener(mySensorListener);
        }
        // Pass along anything else we need
        super.onDeleted(context, appWidgetIds);
    }
}
