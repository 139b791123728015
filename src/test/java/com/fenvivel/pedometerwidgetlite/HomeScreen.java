package com.fenvivel.pedometerwidgetlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The start example. Robolectric stands in for Android and its accelerometer; this class plays
 * the part of the home screen (launcher) and of AlarmManager's delivery, which Robolectric does
 * not play by itself, and prints what the widget shows. Run: mvn -q test -Dtest=HomeScreen
 * The tests use the same helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

	@Test
	public void addWidgetAndCountSteps() {
		int id = 1;
		saveNewWidget(id);
		System.out.println("after Save:      " + show(id));

		addAccelerometer();
		tap(id, R.id.pedo_val);
		fireAlarms();
		System.out.println("after start:     " + show(id));
		float[][] readings = { { 0.5f, 9.8f, 1.2f }, { 4.0f, 9.8f, 3.1f }, { 0.2f, 9.6f, 0.4f }, { 6.3f, 9.9f, 5.0f } };
		for (float[] reading : readings) {
			accelerometer(reading[0], reading[1], reading[2]);
			fireAlarms();
			System.out.println("after a shake:   " + show(id));
		}

		tap(id, R.id.refresh_icon);
		fireAlarms();
		System.out.println("after reset:     " + show(id));
		tap(id, R.id.pedo_val);
		fireAlarms();
		System.out.println("after stop:      " + show(id));
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Binds a widget id to PedometerWidget, as the launcher does when the widget is added. */
	static void addWidget(int id) {
		shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(id,
				new ComponentName(app(), PedometerWidget.class));
	}

	/** Starts PedometerConfig for a widget, as the launcher does after adding it. */
	static ActivityController<PedometerConfig> configure(int id) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app(), PedometerConfig.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return Robolectric.buildActivity(PedometerConfig.class, intent).setup();
	}

	/** Adds a widget, saves its settings and fires the update alarm that Save arms. */
	static void saveNewWidget(int id) {
		addWidget(id);
		click(configure(id).get(), R.id.save_button);
		fireAlarms();
	}

	static void click(PedometerConfig config, int buttonId) {
		config.findViewById(buttonId).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The one preferences file that BaseConstants keeps every widget's settings in. */
	static SharedPreferences prefs() {
		return app().getSharedPreferences(BaseConstants.CONFIG_NAME, Context.MODE_PRIVATE);
	}

	static AlarmManager alarmManager() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Fires each armed alarm once, as AlarmManager does when it is due; a one-shot alarm is then
	 * gone. Robolectric registers manifest receivers without their data filters, so an intent
	 * with no component goes to each receiver that PackageManager resolves for it.
	 */
	static void fireAlarms() {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
			if (alarm.interval == 0) {
				alarmManager().cancel(alarm.operation);
			}
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent() != null) {
				app().sendBroadcast(intent);
			} else {
				for (ResolveInfo receiver : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
					app().sendBroadcast(new Intent(intent).setClassName(app(), receiver.activityInfo.name));
				}
			}
		}
		idle();
	}

	static View widgetView(int id) {
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
	}

	/** Taps a view of the widget, as a user does on the home screen. */
	static void tap(int id, int viewId) {
		widgetView(id).findViewById(viewId).performClick();
		idle();
	}

	/** What the widget shows, such as "Steps 3 (running)". */
	static String show(int id) {
		View widget = widgetView(id);
		ImageView status = widget.findViewById(R.id.status_icon);
		boolean running = shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.running;
		return ((TextView) widget.findViewById(R.id.pedo_type)).getText() + " "
				+ ((TextView) widget.findViewById(R.id.pedo_val)).getText()
				+ (running ? " (running)" : " (stopped)");
	}

	static ShadowSensorManager sensors() {
		return shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
	}

	static Sensor addAccelerometer() {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors().addSensor(accelerometer);
		return accelerometer;
	}

	/** Sends a reading to whatever listens to the accelerometer. */
	static void accelerometer(float x, float y, float z) {
		Sensor accelerometer = sensors().getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { x, y, z }).setTimestamp(1).build());
	}
}
