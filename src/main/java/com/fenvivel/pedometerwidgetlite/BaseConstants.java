/*
 * Holds the per-widget settings of the pedometer widget in one private SharedPreferences file,
 * storing each value under a key pattern formatted with the widget id, and converts step counts
 * into distance and calories. The configuration activity writes metric mode and colour through
 * saveSettings, while the widget provider reads everything back with getPreferences on each update
 * and writes the step counter and last sensor total through the setters. Each setter opens the
 * file, writes one key and commits it synchronously, so a read that follows sees the new value.
 */
package com.fenvivel.pedometerwidgetlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseConstants {
	
	/**
	 * Text colours offered to the user; a spinner position is used directly as an index into this
	 * list and stored colours are looked up with indexOf, so the order here must match the spinner
	 * entries.
	 */
	public static final List<Integer> COLOR_LIST;
	
	public static final String APPWIDGETID = "APP_WIDGET_ID";
	public static final String ACTION_UPDATE_ALL = "com.fenvivel.pedometerwidgetlite.UPDATE_ALL";
	/**
	 * Patterns ending in %d become per-widget keys via String.format, e.g. STEPS for widget 7
	 * gives "steps-7"; the unformatted patterns double as the keys of the map returned by
	 * getPreferences.
	 */
	public static final String CONFIGURED = "base_configured-%d";
    public static final String PEDO_VALUE = "pedo_value-%d";
    public static final String STEPS = "steps-%d";
	public static final String RUNNING = "running-%d";
	public static final String ONE_TIME_RUN = "one_time_run-%d";
	public static final String CONFIG_NAME = "PedometerWidgetLiteConfig";
	public static final String METRIC_MODE = "metric_mode-%d";
	public static final int METRIC_MILES = 0;
	public static final int METRIC_KILOMETERS = 1;
	public static final String TEXT_COLOR = "text_color-%d";
	public static final String URI_SCHEME = "pedometer_widget_lite";

	
	static {
		List<Integer> temp = new ArrayList<Integer>();
		temp.add(Color.WHITE);
		temp.add(Color.RED);
		temp.add(Color.BLUE);
		temp.add(Color.YELLOW);
		temp.add(Color.rgb(0, 128, 0));
		temp.add(Color.rgb(255, 165, 0));
		temp.add(Color.rgb(255, 192, 203));
		temp.add(Color.rgb(128, 128, 128));
		
		COLOR_LIST = Collections.unmodifiableList(temp);
	}
	
	/**
	 * Reads every setting of one widget into a map keyed by the unformatted patterns, with
	 * defaults of zero, false, miles and COLOR_LIST.get(3) for absent keys. Callers cast and unbox
	 * each entry, so all seven keys must be put; if reading throws, the map comes back empty.
	 */
	public static Map<String, Object> getPreferences(Context context, int appWidgetId) {
		
		Map<String, Object> preferences = new HashMap<String, Object>();
		
		SharedPreferences settings = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
        	try {
            	long pedoVal = settings.getLong(String.format(PEDO_VALUE, appWidgetId), 0L);
            	long steps = settings.getLong(String.format(STEPS, appWidgetId), 0L);
            	boolean configured = settings.getBoolean(String.format(CONFIGURED, appWidgetId), false);
            	boolean running = settings.getBoolean(String.format(RUNNING, appWidgetId), false);
            	boolean oneTimeRun = settings.getBoolean(String.format(ONE_TIME_RUN, appWidgetId), false);
            	int metricMode = settings.getInt(String.format(METRIC_MODE, appWidgetId), METRIC_MILES);
            	int color = settings.getInt(String.format(TEXT_COLOR, appWidgetId), COLOR_LIST.get(3));
            	
                preferences.put(CONFIGURED, configured);
                preferences.put(STEPS, steps);
                preferences.put(PEDO_VALUE, pedoVal);
                preferences.put(RUNNING, running);
                preferences.put(ONE_TIME_RUN, oneTimeRun);
                preferences.put(TEXT_COLOR, color);
                preferences.put(METRIC_MODE, metricMode);

        	} catch(Exception e) {	
        	}
        }
        
		return preferences;
	}

	/**
	 * About 2112 steps per mile, e.g. 4224 steps gives 2.0.
	 */
	public static float getMiles(long steps) {
		return steps/2112f;
	}
	
	/**
	 * About 1320 steps per kilometre, e.g. 2640 steps gives 2.0.
	 */
	public static float getKilometers(long steps) {
		return steps/1320f;
	}
	
	/**
	 * 0.05 calories per step, e.g. 1000 steps gives 50.0; the product is computed in float and
	 * widened to double.
	 */
	public static double getCalories(long steps) {
		return steps * 0.05f;
	}
	
	public static void saveSettings(Context context, int appWidgetId, int metricMode, int colorSelected) {

		try {
			SharedPreferences settings = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Marking the widget configured tells the configuration activity that a later Cancel
			// must not overwrite these values.
			editor.putBoolean(String.format(CONFIGURED, appWidgetId), true);
			editor.putInt(String.format(METRIC_MODE, appWidgetId), metricMode);
			editor.putInt(String.format(TEXT_COLOR, appWidgetId), colorSelected);
			
			// commit writes synchronously on the caller's thread; any exception inside the try is
			// only printed and the settings may stay unchanged.
			editor.commit();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		
	}
	
	public static void setPedoValue(Context context, int appWidgetId, long val) {

		try {
			SharedPreferences settings = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(String.format(PEDO_VALUE, appWidgetId), val);
			
			editor.commit();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		
	}
	
	public static void setStepsValue(Context context, int appWidgetId, long val) {

		try {
			SharedPreferences settings = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(String.format(STEPS, appWidgetId), val);
			
			editor.commit();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		
	}
	
	public static void setRunning(Context context, int appWidgetId, boolean val) {
		
		try {
			SharedPreferences settings = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putBoolean(String.format(RUNNING, appWidgetId), val);
	        
	        editor.commit();
		} catch(Exception e) {
			System.out.println(e.getMessage());
		}
		
	}
	
	public static void setOneTimeRun(Context context, int appWidgetId, boolean val) {
		
		try {
			SharedPreferences settings = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putBoolean(String.format(ONE_TIME_RUN, appWidgetId), val);
	        
	        editor.commit();
		} catch(Exception e) {
			System.out.println(e.getMessage());
		}
		
	}
}
