// Stand-in for the host's content providers (contacts, media store), which Robolectric lacks: an
// in-memory table. Rows get an _id on insert; a selection is either absent, column=? or
// column="value". getType answers a row's mime_type.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemoryProvider extends ContentProvider {
	/**
	 * Only one column=? or column="value" condition is parsed and anything else throws, unlike the
	 * SQLite-backed contacts and media providers, which accept any SQL WHERE clause; a sort order
	 * here is one column compared as text.
	 */
	private static final Pattern SELECTION = Pattern.compile("\\s*(\\w+)\\s*=\\s*(\\?|\"(.*)\")\\s*");
	private final List<ContentValues> rows = new ArrayList<>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("_id", nextId++);
		rows.add(row);
		return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<ContentValues> found = select(uri, selection, args);
		if (sortOrder != null) {
			found.sort(Comparator.comparing((ContentValues row) -> String.valueOf(row.get(sortOrder))));
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : found) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
		List<ContentValues> found = select(uri, selection, args);
		for (ContentValues row : found) {
			row.putAll(values);
		}
		return found.size();
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] args) {
		List<ContentValues> found = select(uri, selection, args);
		rows.removeAll(found);
		return found.size();
	}

	@Override
	public synchronized String getType(Uri uri) {
		List<ContentValues> found = select(uri, null, null);
		return found.size() == 1 ? found.get(0).getAsString("mime_type") : null;
	}

	/** Rows matching the selection, or the one row a Uri ending in its id names. */
	private List<ContentValues> select(Uri uri, String selection, String[] args) {
		String column = null;
		String value = null;
		String last = uri.getLastPathSegment();
		if (selection != null) {
			Matcher m = SELECTION.matcher(selection);
			if (!m.matches()) {
				throw new IllegalArgumentException("unsupported selection: " + selection);
			}
			column = m.group(1);
			value = m.group(3) != null ? m.group(3) : args[0];
		} else if (last != null && last.matches("\\d+")) {
			column = "_id";
			value = last;
		}
		List<ContentValues> found = new ArrayList<>();
		for (ContentValues row : rows) {
			if (column == null || value.equals(row.getAsString(column))) {
				found.add(row);
			}
		}
		return found;
	}
}
