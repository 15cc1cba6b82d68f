/*
 * Shows every contact by display name, sorted by that name. A tap writes the ringtone Uri from the
 * starting intent's data into that contact's custom ringtone, then finishes with RESULT_OK. With
 * no Uri, it shows an error toast and closes before any query.
 */
package com.tormevel.ringtones.for_android.views;

import android.app.ListActivity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.tormevel.ringtones.for_android.R;

/**
 * Lists the contacts; the one picked gets the ringtone Uri this activity was started with.
 */
public class ChooseContactActivity extends ListActivity {
	private Uri ringUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ringUri = getIntent().getData();
		// Checked before the query because onListItemClick calls ringUri.toString() with no null
		// check of its own.
		if (ringUri == null) {
			Toast.makeText(this, R.string.default_contact_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
				null, null, ContactsContract.Contacts.DISPLAY_NAME);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
				new String[]{ContactsContract.Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringUri.toString());
		// The id handed to onListItemClick is the contact's _ID, because SimpleCursorAdapter
		// reports the cursor's _ID column as the row id.
		getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
				ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(id)});
		Toast.makeText(this, R.string.default_contact_success, Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK);
		finish();
	}
}
