/*
 * Lets the user pick an issuing bank from a list fetched from the server. The chosen name goes
 * back to the caller as the "bank" string extra with RESULT_OK. If the request fails, the list is
 * swapped for the base class's refresh view, and tapping it refetches through reloadData.
 */
package com.lorvenia.crazysight;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvenia.crazysight.enums.HTTPREQ;
import com.lorvenia.crazysight.http.MBJsonHttpResponseHandler;
import com.lorvenia.crazysight.util.PojoParser;

import java.util.List;

import org.json.JSONObject;

public class BankListActivity extends BaseActivity implements View.OnClickListener {

    private ListView mListView;
    private ArrayAdapter<String> mAdapter;
    
    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.bank_list_activity);
        findViewById(R.id.back).setOnClickListener(this);
        ((TextView)findViewById(R.id.title)).setText("发卡银行");
        mListView = (ListView) findViewById(R.id.bank_list);
        View emptyView = findViewById(R.id.empty_progress);
        // The empty progress view shows until the first bank names arrive in the adapter.
        mListView.setEmptyView(emptyView);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Each adapter item is the bank name string itself, so the result carries only
                // that name.
                intent.putExtra("bank", mAdapter.getItem(position));
                setResult(RESULT_OK, intent);
                exit();
            }
        });
        loadBankList();
    }
    
    @Override
    protected void reloadData() {
        super.reloadData();
        // The list and its empty view come back before the refetch, so progress shows while the
        // new request runs.
        hideRefreshView(mListView);
        loadBankList();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            exit();
            break;
        }
    }
    
    /**
     * This flag is set in onDestroy before super runs. A response that arrives after the activity
     * is destroyed then skips adding rows to the adapter.
     */
    private boolean isDestroy = false;
    @Override
    public void onDestroy() {
        isDestroy = true;
        super.onDestroy();
    }
    
    private void loadBankList() {
        // The result comes back only through the handler's callbacks below. Success fills the
        // list, and a network error switches to the refresh view.
        HTTPREQ.BANK_LIST.execute("", null, new MBJsonHttpResponseHandler(this) {
            @Override
            protected void onMBRequestSuccess(JSONObject response) {
                super.onMBRequestSuccess(response);
                if (!isDestroy) {
                    // The whole response text is parsed as a list of strings. Each one is appended
                    // in order, and duplicates are kept.
                    List<String> banks = PojoParser.parseStringList(response.toString());
                    for(String bank : banks) {
                        mAdapter.add(bank);
                    }
                }
            }
            
            @Override
            protected void onMBRequestFailure(JSONObject response) {
                super.onMBRequestFailure(response);
            }
            
            @Override
            protected void onMBRequestError() {
                super.onMBRequestError();
                // The subclass hook runs first, then the list and its empty view are hidden and
                // the refresh button is shown.
                onNetworkError();
                showRefreshView(mListView);
            }
            
            @Override
            protected void onMBRequestFinish() {
                super.onMBRequestFinish();
            }
        });
    }
}
