/*
 * Run under Robolectric like WidgetTest, but it asserts nothing and only prints. It reuses
 * WidgetTest's PARIS fixture, time helpers and addEvent, so changes there change its output. The
 * main looper must be idled by hand after each step for broadcasts and clicks to take effect.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorroto.muiltifunctionwidget.clockweatherjalor.R;
import com.dorroto.multifunctionwidget.common.FullWidget;
import com.dorroto.multifunctionwidget.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: places the widget with a weather server and a calendar stand-in, prints what it
 * shows, clicks "More", prints, clicks "Back", prints. Run with mvn -q test -Dtest=WidgetExample.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

	@Test
	public void run() throws Exception {
		WeatherServerStub server = new WeatherServerStub();
		// The fixture is reused with only the city renamed, so every other printed value matches
		// what WidgetTest expects for Paris.
		server.put("Lisbon", WidgetTest.PARIS.replace("Paris", "Lisbon"));
		// The URL is stored before the widget exists, because the fetch started by placement reads
		// WEATHER_URL only once.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Constants.WEATHER_URL, server.url("Lisbon")).commit();
		// The provider must be registered before addEvent, which inserts through the content
		// resolver under this authority.
		Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
		WidgetTest.addEvent("Dentist", WidgetTest.noon(0), WidgetTest.noon(0) + WidgetTest.HOUR, 0, "Home");
		// Concert starts eight hours after noon(2) and ends at noon(3), so it spans a day
		// boundary.
		WidgetTest.addEvent("Concert", WidgetTest.noon(2) + 8 * WidgetTest.HOUR, WidgetTest.noon(3), 0, "Home");

		// Robolectric instantiates FullWidget and calls onUpdate, which starts the background
		// fetch.
		int id = shadowOf(manager).createWidget(FullWidget.class, R.layout.full);
		// Polls at most 500 times at 10 ms, about five seconds, idling the main looper each round
		// so the rebuild broadcast is delivered, until the address reads Lisbon. On timeout it
		// prints whatever is shown, without failing.
		for (int i = 0; i < 500 && !"Lisbon".equals(((TextView) shown(id).findViewById(R.id.address)).getText().toString()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		print("Widget placed", shown(id));
		shown(id).findViewById(R.id.more_information_icon).performClick();
		// Idling runs the broadcast sent by the click's PendingIntent before the view is read
		// again.
		shadowOf(Looper.getMainLooper()).idle();
		print("More", shown(id));
		shown(id).findViewById(R.id.go_back_full_widget).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		print("Back", shown(id));
		server.stop();
	}

	private View shown(int id) {
		// Re-read at each step, because a push can replace the view held for the id.
		return shadowOf(manager).getViewFor(id);
	}

	/**
	 * Walks the tree recursively and prints the title only at the top level. Every TextView,
	 * buttons included, needs a resource id, or getResourceEntryName throws
	 * Resources.NotFoundException.
	 */
	private void print(String title, View view) {
		if (title != null) {
			System.out.println("== " + title);
		}
		if (view instanceof TextView) {
			System.out.println("  " + app.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(null, ((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
