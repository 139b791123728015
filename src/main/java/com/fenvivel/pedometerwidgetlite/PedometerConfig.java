/*
 * Lets the user pick distance units and text colour for one widget, saves them through
 * BaseConstants and then hands control back to the widget host. onCreate reads the widget id from
 * the launching intent, presets a cancelled result, builds the controls and fills them from stored
 * settings; the radio group listener keeps metricMode current, while the spinner is read only when
 * a button is pressed. Save, and Cancel on a widget not yet configured, persist the choices,
 * report RESULT_OK and start a repeating update alarm before finishing, whereas About and Help
 * only show a dialog and leave the activity open.
 */
package com.fenvivel.pedometerwidgetlite;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

public class PedometerConfig extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Stays INVALID_APPWIDGET_ID when the intent carries no id, which makes every button press do
	 * nothing.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private Button saveBtn;
	private Button cancelBtn;
	private Button aboutBtn;
	private Button helpBtn;
	/**
	 * Loaded from storage in onCreate; true once saveSettings has run for this widget, and it
	 * decides whether Cancel writes anything.
	 */
	public boolean configured = false;
	public int metricMode = BaseConstants.METRIC_MILES;
	public int colorSelected = BaseConstants.COLOR_LIST.get(3);
	private Spinner spinner_colors;
	private RadioGroup metricRadioGroup;
	private RadioButton metricRBMiles;
	private RadioButton metricRBKilometers;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // onClick checks for the invalid id before doing anything.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Intent cancelResultValue = new Intent();
            cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // With RESULT_CANCELED preset, leaving by Back reports a cancelled configuration for
            // this widget id to the host.
            setResult(Activity.RESULT_CANCELED, cancelResultValue);
        }
        else {
        	finish();
        }

        setContentView(R.layout.settings);

        saveBtn = findViewById(R.id.save_button);
		saveBtn.setOnClickListener(this);
	
		cancelBtn = findViewById(R.id.cancel_button);
		cancelBtn.setOnClickListener(this);
	
		aboutBtn = findViewById(R.id.about_button);
		aboutBtn.setOnClickListener(this);
		
		helpBtn = findViewById(R.id.help_button);
		helpBtn.setOnClickListener(this);
		
		spinner_colors = findViewById(R.id.spinner_colors);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
		         R.array.colors, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_colors.setAdapter(adapter);
		spinner_colors.setClickable(false);
		
		metricRadioGroup = findViewById(R.id.metric_radiogroup);
		metricRBMiles = findViewById(R.id.miles_radiobutton);
		metricRBKilometers = findViewById(R.id.kilometers_radiobutton);
		metricRadioGroup.setOnCheckedChangeListener(this);
		metricRadioGroup.setClickable(false);
		metricRBMiles.setClickable(false);
		metricRBKilometers.setClickable(false);
		
		// A new widget gets the defaults from getPreferences, so these casts yield miles and the
		// default colour when nothing is stored yet.
		Map<String, Object> config = BaseConstants.getPreferences(this, appWidgetId);
		configured = (Boolean) config.get(BaseConstants.CONFIGURED);
		metricMode = (Integer) config.get(BaseConstants.METRIC_MODE);
		colorSelected = (Integer) config.get(BaseConstants.TEXT_COLOR);

		// A stored mode other than the two known values leaves both radio buttons unchecked while
		// metricMode keeps that value.
		if (metricMode == BaseConstants.METRIC_MILES) {
			metricRBMiles.setChecked(true);
		}
		else if(metricMode == BaseConstants.METRIC_KILOMETERS) {
			metricRBKilometers.setChecked(true);
		}

		spinner_colors.setSelection(BaseConstants.COLOR_LIST.indexOf(colorSelected));
	}

	@Override
	public void onClick(final View v) {

		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			if(v == saveBtn) {
				// The spinner position maps to a colour by index, relying on COLOR_LIST and
				// R.array.colors having the same order.
				colorSelected = BaseConstants.COLOR_LIST.get(spinner_colors.getSelectedItemPosition());
				BaseConstants.saveSettings(this, appWidgetId, metricMode, colorSelected);
			}
			else if (v == cancelBtn) {
				// On first configuration Cancel still saves the current selections, so the widget
				// ends up configured with every setting stored; on a widget configured before,
				// Cancel keeps what was saved.
				if(configured == false) {
					colorSelected = BaseConstants.COLOR_LIST.get(spinner_colors.getSelectedItemPosition());
					BaseConstants.saveSettings(this, appWidgetId, metricMode, colorSelected);
				}
			} else if(v == aboutBtn) {
				showDialog("About", "OK", R.string.about_string);
			} else if(v == helpBtn) {
				showDialog("Help", "OK", R.string.help_string, R.drawable.border_bevel);
			}
			
			// Only Save and Cancel get past this check; About and Help keep the activity open.
			if(v != aboutBtn && v != helpBtn) {
				Intent resultValue = new Intent();
				
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_OK, resultValue);
				
				// Run an update immediately
				Intent widgetUpdate = new Intent();
				widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
				// The data URI, unique per widget id, keeps this PendingIntent distinct from other
				// widgets' alarms, and its scheme tells PedometerWidget.onReceive not to schedule
				// a further alarm when it receives the broadcast.
				widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(BaseConstants.URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
				
				// Create an endless loop which calls update widget on the specified interval
				PendingIntent newPending = PendingIntent.getBroadcast(getApplicationContext(), 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarms = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				// Fires first right away and then every 5000 ms without waking the device; an
				// alarm set with an equal PendingIntent replaces the earlier one, including the
				// 500 ms alarm PedometerWidget builds from the same action and data.
				alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 5000, newPending);
				finish();
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any checked id other than the miles button, including -1 when the group is cleared,
		// selects kilometres.
		if(metricRBMiles.getId() == checkedId) {
			metricMode = BaseConstants.METRIC_MILES;
		} else {
			metricMode = BaseConstants.METRIC_KILOMETERS;
		}
	}
	
	/**
	 * Shows a titled dialog with the given string resource in a scrollable text view; the only
	 * button has no listener, so pressing it just dismisses the dialog.
	 */
	public void showDialog(String title, String button, int textId) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(title);

        Resources r = getResources();

        TextView tv = new TextView(this);
		tv.setPadding(5, 5, 5, 5);
		tv.setVerticalScrollBarEnabled(true);
		tv.setTextSize(14);
		tv.setText(r.getString(textId));

	    ScrollView sv = new ScrollView(this);
	    sv.addView(tv);
		dialogBuilder.setView(sv);

		dialogBuilder.setNegativeButton(button, null);
		dialogBuilder.create();
		dialogBuilder.show();
	}
	
	/**
	 * Same dialog with the help image above the text, both inside one scroll view so long text
	 * stays reachable.
	 */
	public void showDialog(String title, String button, int textId, int imageId) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(title);

        Resources r = getResources();
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
		
		ImageView iv = new ImageView(this);
		iv.setPadding(5, 5, 5, 5);
		iv.setImageBitmap(BitmapFactory.decodeResource(r, R.drawable.help_image));

        TextView tv = new TextView(this);
		tv.setPadding(5, 5, 5, 5);
		tv.setVerticalScrollBarEnabled(true);
		tv.setTextSize(14);
		tv.setText(r.getString(textId));
		
		ll.addView(iv);
		ll.addView(tv);

	    ScrollView sv = new ScrollView(this);
	    sv.addView(ll);
		dialogBuilder.setView(sv);

		dialogBuilder.setNegativeButton(button, null);
		dialogBuilder.create();
		dialogBuilder.show();
	}
}
