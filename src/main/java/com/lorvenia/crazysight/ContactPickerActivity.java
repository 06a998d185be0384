/*
 * Contacts are queried once in onCreate into a cursor that backs a SimpleCursorAdapter, and a tap
 * turns the row under it into its display name.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Lists device contacts and returns the chosen contact's display name to the caller as
 * "contact_name" with RESULT_OK, along with the "child_index" of the row it was opened for.
 */
public class ContactPickerActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Column order matters: index 1 is DISPLAY_NAME, which setStringConversionColumn relies on,
     * and _ID is included because cursor adapters need that column.
     */
    private final static String[] CONTACT_PROJECTION = new String[] {
            ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
    private ListView mListView;
    private SimpleCursorAdapter mAdapter;
    private Cursor mCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_picker_activity);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        mCursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, CONTACT_PROJECTION, null, null,
                ContactsContract.Contacts.DISPLAY_NAME);
        // Flag 0 means the adapter does not watch the cursor for changes, so the list shows
        // contacts as they were when it was created.
        mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, mCursor,
                new String[] { ContactsContract.Contacts.DISPLAY_NAME }, new int[] { android.R.id.text1 }, 0);
        mAdapter.setStringConversionColumn(1);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long id) {
        CharSequence o = mAdapter.convertToString((Cursor) mAdapter.getItem(pos));
        if (o != null) {
            String s = o.toString();
            Intent intent = new Intent();
            intent.putExtra("contact_name", s);
            // Sends the caller's child_index back, or 0 when the caller sent none, so the caller
            // knows which row to fill.
            intent.putExtra("child_index", getIntent().getIntExtra("child_index", 0));
            setResult(RESULT_OK, intent);
            exit();
        }
    }
}
