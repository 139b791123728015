/*
 * Checks PedometerConfig, the settings screen the launcher opens for a new or existing widget,
 * through HomeScreen's helpers: configure starts it with a widget id, click presses a button and
 * runs the main looper, and fireAlarms delivers what Save arms. Settings live in the shared
 * preferences file under keys that end in "-" and the widget id, so store can seed a stored state
 * before configure and the asserts can read what Save or Cancel left. Robolectric gives each test
 * a fresh application, so preferences and alarms start empty; within one test they carry over.
 */
package com.fenvivel.pedometerwidgetlite;

import static com.fenvivel.pedometerwidgetlite.HomeScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PedometerConfigTest {

	/**
	 * Writes the three keys the screen reads back, such as "metric_mode-5"; commit is synchronous,
	 * so the values are on disk before configure starts the activity.
	 */
	private static void store(int id, boolean configured, int metricMode, int color) {
		prefs().edit().putBoolean("base_configured-" + id, configured).putInt("metric_mode-" + id, metricMode)
				.putInt("text_color-" + id, color).commit();
	}

	private static boolean checked(PedometerConfig config, int radioId) {
		return ((RadioButton) config.findViewById(radioId)).isChecked();
	}

	private static int colorPosition(PedometerConfig config) {
		return ((Spinner) config.findViewById(R.id.spinner_colors)).getSelectedItemPosition();
	}

	/** Asserts the end of save and cancel: RESULT_OK with the id, the 5 s update alarm, finished. */
	private static void assertReportedAndArmed(PedometerConfig config, int id) {
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager()).getScheduledAlarms();
		// Exactly one alarm, so Save and Cancel each arm a single update alarm for the widget.
		assertEquals(1, alarms.size());
		// 5000 ms is the update interval of a saved widget, against the 500 ms polling of a
		// running one in PedometerWidgetTest.
		assertEquals(5000, alarms.get(0).interval);
		// The per-widget data URI keeps one widget's alarm apart from another's.
		assertEquals("pedometer_widget_lite://widget/id/" + id,
				shadowOf(alarms.get(0).operation).getSavedIntent().getDataString());
		assertTrue(config.isFinishing());
	}

	@Test
	public void opensWithMilesAndYellowForANewWidget() {
		// Id 5 has nothing stored, so the screen shows its defaults.
		PedometerConfig config = configure(5).get();

		assertTrue(checked(config, R.id.miles_radiobutton));
		assertFalse(checked(config, R.id.kilometers_radiobutton));
		Spinner colors = config.findViewById(R.id.spinner_colors);
		// The spinner's order, so Yellow, the default, sits at position 3.
		String[] names = { "White", "Red", "Blue", "Yellow", "Green", "Orange", "Pink", "Gray" };
		assertEquals(BaseConstants.COLOR_LIST.size(), colors.getCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], colors.getItemAtPosition(i).toString());
		}
		assertEquals("Yellow", colors.getSelectedItem().toString());
		assertEquals(config.getString(R.string.lite_string),
				((TextView) config.findViewById(R.id.lite_text)).getText().toString());
	}

	@Test
	public void opensWithTheStoredUnitAndColour() {
		// Marked configured with kilometres and blue, so the screen must show these rather than
		// miles and yellow.
		store(5, true, BaseConstants.METRIC_KILOMETERS, Color.BLUE);

		PedometerConfig config = configure(5).get();

		assertTrue(checked(config, R.id.kilometers_radiobutton));
		assertFalse(checked(config, R.id.miles_radiobutton));
		assertEquals("Blue", ((Spinner) config.findViewById(R.id.spinner_colors)).getSelectedItem().toString());
	}

	@Test
	public void saveStoresTheSettingsReportsOkAndArmsTheUpdateAlarm() {
		// The id is bound so the update that fireAlarms delivers has a view to draw into and
		// show(7) can read it.
		addWidget(7);
		PedometerConfig config = configure(7).get();

		click(config, R.id.save_button);

		assertTrue(prefs().getBoolean("base_configured-7", false));
		assertEquals(BaseConstants.METRIC_MILES, prefs().getInt("metric_mode-7", -1));
		assertEquals(Color.YELLOW, prefs().getInt("text_color-7", -1));
		assertReportedAndArmed(config, 7);
		// Firing the 5 s alarm draws the saved widget: no steps yet and not running.
		fireAlarms();
		assertEquals("Steps 0 (stopped)", show(7));
	}

	@Test
	public void cancelStoresTheChoicesOfANewWidgetAndKeepsThoseOfAConfiguredOne() {
		// A widget with nothing stored: Cancel still writes the defaults and marks it configured.
		PedometerConfig fresh = configure(3).get();
		click(fresh, R.id.cancel_button);
		assertTrue(prefs().getBoolean("base_configured-3", false));
		assertEquals(BaseConstants.METRIC_MILES, prefs().getInt("metric_mode-3", -1));
		assertEquals(Color.YELLOW, prefs().getInt("text_color-3", -1));
		assertReportedAndArmed(fresh, 3);

		// Clears widget 3's alarm so that the check of one alarm below applies to widget 4's
		// alone.
		alarmManager().cancelAll();
		store(4, true, BaseConstants.METRIC_KILOMETERS, Color.RED);
		PedometerConfig configured = configure(4).get();
		// For a configured widget Cancel keeps the stored kilometres and red.
		click(configured, R.id.cancel_button);
		assertEquals(BaseConstants.METRIC_KILOMETERS, prefs().getInt("metric_mode-4", -1));
		assertEquals(Color.RED, prefs().getInt("text_color-4", -1));
		assertReportedAndArmed(configured, 4);
	}

	@Test
	public void aboutShowsTheAboutText() {
		PedometerConfig config = configure(5).get();

		click(config, R.id.about_button);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About", shadowOf(dialog).getTitle().toString());
		// The dialog's view is a ScrollView whose first child holds the text.
		TextView text = (TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
		assertEquals(config.getString(R.string.about_string), text.getText().toString());
		assertFalse(config.isFinishing());
	}

	@Test
	public void helpShowsTheHelpImageAndText() {
		PedometerConfig config = configure(5).get();

		click(config, R.id.help_button);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Help", shadowOf(dialog).getTitle().toString());
		// The help view nests a LinearLayout in a ScrollView, with the image at 0 and the text at
		// 1.
		LinearLayout content = (LinearLayout) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
		BitmapDrawable image = (BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable();
		// getCreatedFromResId names the resource the bitmap was decoded from.
		assertEquals(R.drawable.help_image, shadowOf(image.getBitmap()).getCreatedFromResId());
		assertEquals(config.getString(R.string.help_string),
				((TextView) content.getChildAt(1)).getText().toString());
		assertFalse(config.isFinishing());
	}

	@Test
	public void startedWithoutExtrasItFinishes() {
		Intent noExtras = new Intent(app(), PedometerConfig.class);

		// Without the widget id extra the activity finishes during setup.
		assertTrue(Robolectric.buildActivity(PedometerConfig.class, noExtras).setup().get().isFinishing());
	}

	@Test
	public void withNoValidWidgetIdTheButtonsDoNothing() {
		// With INVALID_APPWIDGET_ID the activity stays open, but Save, Cancel, About and Help
		// write no preference, arm no alarm and open no dialog.
		PedometerConfig config = configure(AppWidgetManager.INVALID_APPWIDGET_ID).get();

		for (int button : new int[] { R.id.save_button, R.id.cancel_button, R.id.about_button, R.id.help_button }) {
			click(config, button);
		}

		assertTrue(prefs().getAll().isEmpty());
		assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(config.isFinishing());
	}
}
