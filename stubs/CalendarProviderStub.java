// Stand-in for the system calendar provider: serves content://com.android.calendar/events from
// an in-memory SQLite table. Register it with
// Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar").
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CalendarProviderStub extends ContentProvider {

	static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, title TEXT, allDay INTEGER, dtstart INTEGER,"
				+ " dtend INTEGER, hasAlarm INTEGER, deleted INTEGER DEFAULT 0, calendar_displayName TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// This stub checks no calendar permission, unlike the Android calendar provider, which
		// refuses callers lacking READ_CALENDAR.
		return db.query("events", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("events", null, values);
		getContext().getContentResolver().notifyChange(EVENTS, null);
		return ContentUris.withAppendedId(EVENTS, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete("events", selection, selectionArgs);
		getContext().getContentResolver().notifyChange(EVENTS, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
