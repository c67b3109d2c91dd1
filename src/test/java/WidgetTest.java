/*
 * End-to-end Robolectric tests for the widget. WeatherServerStub serves JSON per city,
 * CalendarProviderStub holds events, and a receiver registered in setUp counts ACTION_GET_FULL
 * broadcasts. The weather fetch runs on its own thread, so the helpers wait for that counter to
 * grow while idling the main looper, which delivers broadcasts and click PendingIntents. Every
 * read goes through the view last pushed for the current widget id. Expected strings come from the
 * PARIS fixture and the app's string resources.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dorroto.muiltifunctionwidget.clockweatherjalor.JalorConstants;
import com.dorroto.muiltifunctionwidget.clockweatherjalor.JalorPreferences;
import com.dorroto.muiltifunctionwidget.clockweatherjalor.R;
import com.dorroto.muiltifunctionwidget.clockweatherjalor.UpdateReciver;
import com.dorroto.multifunctionwidget.common.FullWidget;
import com.dorroto.multifunctionwidget.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * Contains every key ViewUtils reads. Numbers stay JSON numbers, and the seven forecast
	 * entries fill one slot each, from Rain 12/18 to Hail 1/6.
	 */
	static final String PARIS = "{\"city\":\"Paris\",\"temp\":21,\"realfeel\":19,\"text\":\"Sunny\",\"humidity\":\"60%\","
			+ "\"wind\":\"NE 3\",\"dressing\":\"Light jacket\",\"forecast\":[{\"text\":\"Rain\",\"low\":12,\"high\":18},"
			+ "{\"text\":\"Sun\",\"low\":10,\"high\":20},{\"text\":\"Sun\",\"low\":11,\"high\":21},{\"text\":\"Fog\",\"low\":9,\"high\":15},"
			+ "{\"text\":\"Wind\",\"low\":8,\"high\":14},{\"text\":\"Snow\",\"low\":-2,\"high\":3},{\"text\":\"Hail\",\"low\":1,\"high\":6}]}";
	static final long HOUR = 3600000L;
	static final long DAY = 24 * HOUR;

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
	private WeatherServerStub server;
	/**
	 * Holds the widget placed most recently; click and text always act on this id.
	 */
	private int id;
	/**
	 * The receiver from setUp increments this when the main looper is idled, and the wait helpers
	 * compare it with a snapshot.
	 */
	private int fullBroadcasts;

	@Before
	public void setUp() throws Exception {
		server = new WeatherServerStub();
		server.put("Paris", PARIS);
		// The URL is set before any widget is placed, so the first fetch asks for Paris.
		useCity("Paris");
		// Counts every ACTION_GET_FULL, including ones the app sends itself, so tests can assert
		// exact counts.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				fullBroadcasts++;
			}
		}, new IntentFilter(JalorConstants.ACTION_GET_FULL));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Changes only the stored URL; it takes effect at the next fetch.
	 */
	private void useCity(String city) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Constants.WEATHER_URL, server.url(city)).commit();
	}

	/** Adds the widget as a launcher does and waits for the weather fetch to rebuild it. */
	private void placeWidget() throws InterruptedException {
		// The count is taken before createWidget, so only the broadcast ending this placement's
		// fetch satisfies the wait.
		int seen = fullBroadcasts;
		id = shadowOf(manager).createWidget(FullWidget.class, R.layout.full);
		awaitFullBroadcast(seen);
	}

	private void refresh() throws InterruptedException {
		int seen = fullBroadcasts;
		// Clicking the weather area fires the PendingIntent to FullWidget, whose onUpdate fetches
		// and then broadcasts.
		click(R.id.weather_layout);
		awaitFullBroadcast(seen);
	}

	/**
	 * Waits up to 500 rounds of 10 ms, about five seconds. Any broadcast after the snapshot
	 * satisfies it, even one that is not from this fetch.
	 */
	private void awaitFullBroadcast(int seen) throws InterruptedException {
		for (int i = 0; i < 500 && fullBroadcasts == seen; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("the fetch ended with GET_WIDGET_FULL", fullBroadcasts > seen);
	}

	private void click(int viewId) {
		shadowOf(manager).getViewFor(id).findViewById(viewId).performClick();
		// Idling delivers the click's PendingIntent or broadcast before the next read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int viewId) {
		// A view id absent from the current layout gives null here, and getText then throws, which
		// fails the test.
		TextView view = shadowOf(manager).getViewFor(id).findViewById(viewId);
		return view.getText().toString();
	}

	/**
	 * Returns the expected date text n days from today, built with the pattern and locale
	 * ViewUtils uses; day(0) is today.
	 */
	private static String day(int daysFromToday) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, daysFromToday);
		return new SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(day.getTime());
	}

	/**
	 * The columns match the CalendarProviderStub table. A deleted value of 1 and a calendar name
	 * containing "Holiday" are what loadEventsView filters on. Each insert notifies observers of
	 * the events URI.
	 */
	static void addEvent(String title, long start, long end, int deleted, String calendar) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("allDay", 0);
		values.put("dtstart", start);
		values.put("dtend", end);
		values.put("hasAlarm", 0);
		values.put("deleted", deleted);
		values.put("calendar_displayName", calendar);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarProviderStub.EVENTS, values);
	}

	/** Noon of the day that starts daysAfterTomorrow days after tomorrow's midnight. */
	static long noon(int daysAfterTomorrow) {
		// getTimesnight is multiplied by 1000, so it is read as seconds. noon(n + 1) is exactly
		// one DAY after noon(n), and the tests expect noon(0) to land in tomorrow's slot.
		return UpdateReciver.getTimesnight() * 1000L + daysAfterTomorrow * DAY + 12 * HOUR;
	}

	@Test
	public void placedWidgetShowsTimeDateAndWeather() throws Exception {
		// The priority is set to a known value first, so the check after placement shows the fetch
		// changed nothing on the calling thread.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		placeWidget();
		assertEquals("the main thread's priority is kept", Thread.NORM_PRIORITY, Thread.currentThread().getPriority());
		// The time changes with the clock, so only its HH:mm shape is checked.
		assertTrue(text(R.id.time).matches("\\d\\d:\\d\\d"));
		assertEquals(day(0), text(R.id.date));
		assertEquals("Paris", text(R.id.address));
		assertEquals("21° Sunny", text(R.id.weather));
		assertEquals("Feels like 19°", text(R.id.realfeel));
		assertEquals("Humidity 60%", text(R.id.humidity));
		assertEquals("Wind NE 3", text(R.id.wind));
		assertEquals("Light jacket", text(R.id.dressing));
		// No calendar provider is set up in this test, so the event text stays at the no_events
		// default.
		assertEquals("No events", text(R.id.event_text));
	}

	@Test
	public void moreShowsSevenDaysAndStoresTheMode() throws Exception {
		placeWidget();
		// The first id is saved because the second placeWidget overwrites id.
		int other = id;
		placeWidget();
		click(R.id.more_information_icon);
		// The other widget still lacks forecastText1, so it kept the full layout.
		assertNull("only the tapped widget changes", shadowOf(manager).getViewFor(other).findViewById(R.id.forecastText1));
		assertEquals(day(1), text(R.id.forecastDate1));
		assertEquals(day(7), text(R.id.forecastDate7));
		// Forecast entry 0 fills slot 1, the day dated day(1).
		assertEquals("Rain 12°/18°", text(R.id.forecastText1));
		assertEquals("Hail 1°/6°", text(R.id.forecastText7));
		assertEquals(JalorConstants.SHOW_MORE_INFORMATION_WIDGET, JalorPreferences.getShowRemoteViews(app, id));
	}

	@Test
	public void backShowsTheFullLayoutAgain() throws Exception {
		placeWidget();
		click(R.id.more_information_icon);
		click(R.id.go_back_full_widget);
		assertNull(shadowOf(manager).getViewFor(id).findViewById(R.id.forecastText1));
		assertEquals("Paris", text(R.id.address));
	}

	@Test
	public void clickOnWeatherFetchesItAgain() throws Exception {
		placeWidget();
		// The new answer reaches the widget only through refresh, because the stored weather
		// changes only on a fetch.
		server.put("Paris", PARIS.replace("\"temp\":21", "\"temp\":25").replace("Sunny", "Cloudy"));
		refresh();
		assertEquals("25° Cloudy", text(R.id.weather));
	}

	@Test
	public void failedFetchKeepsStoredWeatherOrShowsDashes() throws Exception {
		// Atlantis is unknown to the server, so the fetch gets a 404 and nothing is ever stored.
		useCity("Atlantis");
		placeWidget();
		assertEquals("--", text(R.id.address));
		assertEquals("--", text(R.id.weather));
		// A missing realfeel gets no degree sign, so the label reads "Feels like --".
		assertEquals("Feels like --", text(R.id.realfeel));
		useCity("Paris");
		refresh();
		// A 200 with a non-JSON body is rejected, so the refresh keeps Paris.
		server.put("Paris", "not json");
		refresh();
		assertEquals("Paris", text(R.id.address));
		// A later 404 also keeps the stored weather rather than clearing it.
		useCity("Atlantis");
		refresh();
		assertEquals("21° Sunny", text(R.id.weather));
	}

	@Test
	public void screenOffBuildsViewsButPushesNothing() throws Exception {
		placeWidget();
		click(R.id.more_information_icon);
		// The screen is turned off while the More layout is showing.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
		app.sendBroadcast(new Intent(JalorConstants.ACTION_GET_FULL));
		shadowOf(Looper.getMainLooper()).idle();
		// forecastText1 is still present, so the view built for this broadcast never reached the
		// widget.
		assertNotNull(shadowOf(manager).getViewFor(id).findViewById(R.id.forecastText1));
	}

	@Test
	public void displayModeIsStoredPerWidget() {
		JalorPreferences.setShowRemoteViews(app, JalorConstants.SHOW_FULL_WIDGET, 5);
		assertEquals(JalorConstants.SHOW_FULL_WIDGET, JalorPreferences.getShowRemoteViews(app, 5));
		// An id with no stored mode reads back as "no data".
		assertEquals("no data", JalorPreferences.getShowRemoteViews(app, 6));
	}

	@Test
	public void moreShowsEachDaysEvent() throws Exception {
		Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
		// Dentist at noon(0) falls in slot 1 and Flight at noon(3) in slot 4; every other slot
		// shows the no_events text.
		addEvent("Dentist", noon(0), noon(0) + HOUR, 0, "Home");
		addEvent("Flight", noon(3), noon(3) + HOUR, 0, "Home");
		placeWidget();
		click(R.id.more_information_icon);
		assertEquals("Dentist", text(R.id.eventText1));
		assertEquals("Flight", text(R.id.eventText4));
		assertEquals("No events", text(R.id.eventText2));
		assertEquals("No events", text(R.id.eventText7));
	}

	@Test
	public void eventsOutsideTheWeekDeletedOrHolidaysFillNoSlot() throws Exception {
		Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
		long now = System.currentTimeMillis();
		// Today has not ended but falls before slot 1. Deleted and New Year are filtered out.
		// Lunch and Dinner share slot 3, so either may show. Later, at noon(7), lies one day past
		// slot 7.
		addEvent("Today", now - HOUR, now + HOUR, 0, "Home");
		addEvent("Deleted", noon(0), noon(0) + HOUR, 1, "Home");
		addEvent("New Year", noon(1), noon(1) + HOUR, 0, "Holidays");
		addEvent("Lunch", noon(2), noon(2) + HOUR, 0, "Home");
		addEvent("Dinner", noon(2) + 6 * HOUR, noon(2) + 7 * HOUR, 0, "Home");
		addEvent("Later", noon(7), noon(7) + HOUR, 0, "Home");
		placeWidget();
		click(R.id.more_information_icon);
		assertEquals("No events", text(R.id.eventText1));
		assertEquals("No events", text(R.id.eventText2));
		assertTrue(text(R.id.eventText3).equals("Lunch") || text(R.id.eventText3).equals("Dinner"));
		assertEquals("No events", text(R.id.eventText4));
		assertEquals("No events", text(R.id.eventText7));
	}

	@Test
	public void fullLayoutShowsTheNextEvent() throws Exception {
		Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
		long now = System.currentTimeMillis();
		// Ended fails DTEND > now and Holiday is dropped by its calendar name. Dentist is inserted
		// after Flight but starts earlier, so DTSTART ASC puts it first.
		addEvent("Ended", now - 2 * HOUR, now - HOUR, 0, "Home");
		addEvent("Holiday", now + HOUR, now + 2 * HOUR, 0, "Holidays");
		addEvent("Flight", noon(3), noon(3) + HOUR, 0, "Home");
		addEvent("Dentist", noon(0), noon(0) + HOUR, 0, "Home");
		placeWidget();
		assertEquals("Dentist, " + day(1) + " 12:00", text(R.id.event_text));
	}

	@Test
	public void calendarChangeRebuildsTheWidget() throws Exception {
		Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
		placeWidget();
		// Switching layouts three times before the insert shows that switching does not register
		// extra observers, which the exact count of one checks.
		click(R.id.more_information_icon);
		click(R.id.go_back_full_widget);
		click(R.id.more_information_icon);
		int seen = fullBroadcasts;
		addEvent("Dentist", noon(0), noon(0) + HOUR, 0, "Home");
		// Idling delivers the provider's change notification to the observer and then its rebuild
		// broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("one observer, one rebuild", seen + 1, fullBroadcasts);
		assertEquals("Dentist, " + day(1) + " 12:00", text(R.id.event_text));
	}
}
