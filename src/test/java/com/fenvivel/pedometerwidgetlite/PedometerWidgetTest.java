/*
 * Checks PedometerWidget, the home-screen widget, by driving it as HomeScreen does: update
 * broadcasts, taps on its views, alarm firings and accelerometer readings, then reading what it
 * shows and its per-widget preference keys. A tap on the count or its label sets running; while
 * running, the widget's alarm repeats every 500 ms, and each firing compares the reading with a
 * stored baseline, adding a step when the difference is more than 3. A saved but stopped widget
 * keeps the 5000 ms alarm, a second tap leaves no alarm at all, and deleting a widget removes its
 * alarm and keys.
 */
package com.fenvivel.pedometerwidgetlite;

import static com.fenvivel.pedometerwidgetlite.HomeScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PedometerWidgetTest {

	private static long steps(int id) {
		// -1 tells a missing key apart from a count of zero.
		return prefs().getLong("steps-" + id, -1);
	}

	private static boolean running(int id) {
		return prefs().getBoolean("running-" + id, false);
	}

	/** The data URIs and intervals of the armed alarms, such as ".../widget/id/1 500". */
	private static List<String> alarms() {
		List<String> alarms = new ArrayList<String>();
		// Each alarm as "data URI interval", so a whole list can be compared with List.of.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
			alarms.add(shadowOf(alarm.operation).getSavedIntent().getDataString() + " " + alarm.interval);
		}
		return alarms;
	}

	/** An update broadcast as Android sends it: to the provider, without the app's data scheme. */
	private static void updateFromAndroid(int... ids) {
		// Sent to the provider by class, without the data URI that the app's own alarms carry.
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setClass(app(), PedometerWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		idle();
	}

	/**
	 * A saved widget, started with a tap, whose accelerometer reads a total of 10 (4 + 5 + 1) at
	 * the stored baseline of 10, with no steps yet.
	 */
	private static void countingWidget(int id) {
		saveNewWidget(id);
		addAccelerometer();
		tap(id, R.id.pedo_val);
		fireAlarms(); // the one-time refresh registers the accelerometer listener
		accelerometer(4.5f, 5.2f, 1.9f);
		// Overwrites whatever the first reading stored, so the readings that follow start from
		// baseline 10 and no steps.
		prefs().edit().putLong("pedo_value-" + id, 10).putLong("steps-" + id, 0).commit();
	}

	@Test
	public void showsTheStoredCountInTheStoredColourWithItsTaps() {
		// Seeded with no saved settings; the update alone draws this count and colour.
		prefs().edit().putLong("steps-1", 42).putInt("text_color-1", Color.BLUE).commit();
		addWidget(1);

		updateFromAndroid(1);

		assertEquals("Steps 42 (stopped)", show(1));
		assertEquals(Color.BLUE, ((TextView) widgetView(1).findViewById(R.id.pedo_type)).getCurrentTextColor());
		assertEquals(Color.BLUE, ((TextView) widgetView(1).findViewById(R.id.pedo_val)).getCurrentTextColor());

		tap(1, R.id.configure_icon);
		Intent settings = shadowOf(app()).getNextStartedActivity();
		assertEquals(PedometerConfig.class.getName(), settings.getComponent().getClassName());
		assertEquals(1, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// Reset writes 0 steps at the tap, before any alarm fires.
		tap(1, R.id.refresh_icon);
		assertEquals(0, steps(1));
		// The label, too, starts counting.
		tap(1, R.id.pedo_type);
		assertTrue(running(1));
	}

	@Test
	public void aTapStartsPollingAndASecondTapStopsIt() {
		PedometerWidget.mValues = null; // a new process, on a device with no accelerometer
		saveNewWidget(1);

		tap(1, R.id.pedo_val);
		// Fired twice so that alarms armed during the first firing also run before the checks.
		fireAlarms();
		fireAlarms();
		assertTrue(running(1));
		// The 500 ms polling alarm takes the place of the 5 s one, leaving one alarm for the
		// widget.
		assertEquals(List.of("pedometer_widget_lite://widget/id/1 500"), alarms());
		assertEquals("Steps 0 (running)", show(1)); // no reading, no step

		tap(1, R.id.pedo_val);
		fireAlarms();
		assertFalse(running(1));
		assertTrue(alarms().isEmpty());
		assertTrue(show(1).endsWith("(stopped)"));
	}

	@Test
	public void aMoveOfMoreThanThreeAddsAStepAndMovesTheBaseline() {
		countingWidget(1);
		// Each value is truncated, then the three are summed, and only a step moves the baseline:
		// 14 against 10 is a step, 11 against 14 is not and the baseline stays 14, 10 against 14
		// is a step, 7 against 10 is not, 6 against 10 is a step.
		float[][] readings = {
				{ 4, 5, 1 }, // 10: no move
				{ 4, 9, 1.5f }, // 14: a step, baseline 14
				{ 4, 6, 1 }, // 11: a move of 3, none
				{ 4, 5, 1 }, // 10: a step, baseline 10
				{ 2, 5, 0 }, // 7: a move of 3, none
				{ 2, 4, 0.2f }, // 6: a step
		};
		for (float[] reading : readings) {
			accelerometer(reading[0], reading[1], reading[2]);
			fireAlarms();
		}

		assertEquals(3, steps(1));
		assertEquals(6, prefs().getLong("pedo_value-1", -1));
		assertEquals("Steps 3 (running)", show(1));
	}

	@Test
	public void resetShowsZeroWhetherRunningOrStopped() {
		countingWidget(1);
		// Total 14 against baseline 10 is one step.
		accelerometer(4, 9, 1);
		fireAlarms();
		assertEquals("Steps 1 (running)", show(1));

		tap(1, R.id.refresh_icon);
		fireAlarms();
		assertEquals("Steps 0 (running)", show(1));

		tap(1, R.id.pedo_val);
		fireAlarms();
		// Seeds a count while stopped to check that reset clears that too.
		prefs().edit().putLong("steps-1", 5).commit();
		tap(1, R.id.refresh_icon);
		fireAlarms();
		assertEquals("Steps 0 (stopped)", show(1));
	}

	@Test
	public void anUpdateFromAndroidRearmsPollingForRunningWidgetsOnly() {
		// Running flags with no alarms armed; the update arms 500 ms polling for widget 1 and
		// nothing for widget 2.
		prefs().edit().putBoolean("running-1", true).putBoolean("running-2", false).commit();
		addWidget(1);
		addWidget(2);

		updateFromAndroid(1, 2);

		assertEquals(List.of("pedometer_widget_lite://widget/id/1 500"), alarms());
		assertTrue(show(1).endsWith("(running)"));
		assertTrue(show(2).endsWith("(stopped)"));
	}

	@Test
	public void removingAWidgetCancelsItsAlarmAndRemovesItsKeys() {
		for (int id : new int[] { 1, 2 }) {
			saveNewWidget(id);
			prefs().edit().putLong("steps-" + id, 9).putLong("pedo_value-" + id, 12)
					.putBoolean("running-" + id, false).putBoolean("one_time_run-" + id, false).commit();
		}

		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClass(app(), PedometerWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
		idle();

		// Widget 2 keeps its 5 s alarm.
		assertEquals(List.of("pedometer_widget_lite://widget/id/2 5000"), alarms());
		// Seven keys a widget, three from Save and four seeded above, and all of widget 1's are
		// gone.
		assertEquals(7, prefs().getAll().size());
		for (String key : prefs().getAll().keySet()) {
			assertTrue(key, key.endsWith("-2"));
		}
	}

	@Test
	public void distanceAndCalories() {
		// At these points, 2112 steps make a mile, 1320 a kilometre and each step 0.05 calories.
		assertEquals(2.0, BaseConstants.getMiles(4224), 0);
		assertEquals(2.0, BaseConstants.getKilometers(2640), 0);
		assertEquals(50.0, BaseConstants.getCalories(1000), 0);
	}
}
