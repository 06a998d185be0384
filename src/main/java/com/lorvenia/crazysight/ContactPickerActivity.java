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
 * "contact_name" with RESULT_OK.
 */
public class ContactPickerActivity extends BaseActivity implements AdapterView.OnItemClickListener {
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
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long id) {
        CharSequence o = mAdapter.convertToString(mCursor);
        // When no name can be read, the screen stays open and no result is set.
        if (o != null) {
            String s = o.toString();
            Intent intent = new Intent();
            intent.putExtra("contact_name", s);
            setResult(RESULT_OK, intent);
            exit();
        }
    }
}
