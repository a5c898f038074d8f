/*
 * Activity that runs a SEARCH_BY_KEYWORD request with the cid, the keyword and the current token.
 * It shows the returned couriers in a CourierAdapter, which also handles row taps. The request is
 * sent from onCreate and again from every onResume, and each successful reply builds a fresh
 * adapter. An empty result shows a hint toast and a background image, and a non-empty result
 * clears the background.
 */
package com.lorvavo.kdt;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lorvavo.kdt.courier.Courier;
import com.lorvavo.kdt.courier.CourierAdapter;
import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.xdcommonapp.XDBaseActivity;

import java.util.List;

/**
 * Lists couriers matching the "key" keyword within city "cid". Missing extras become empty
 * strings before the request is built.
 */
public class SearchResultActivity extends XDBaseActivity implements RequestManager.OnGetDataResult {
    private ListView list;
    private String search;
    private String cid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchresult);
        list = (ListView) findViewById(R.id.list);
        search = toSafeString(getIntent().getStringExtra("key"));
        cid = toSafeString(getIntent().getStringExtra("cid"));
        showToast("正在请求数据");
        requestData();
    }

    /**
     * Parameter order is cid, then keyword, then token.
     */
    private void requestData() {
        DataManager instance = DataManager.getInstance();
        instance.requestForResult(
                RequestToken.SEARCH_BY_KEYWORD,
                this,
                RequestToken.SEARCH_BY_KEYWORD.makeRequestParam(cid, search, instance.getToken()));
    }

    /**
     * Runs on every return to the foreground, replacing the list with a fresh result.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestData();
    }

    @Override
    public void onTitleBackClicked(View v) {
        finish();
    }

    private String toSafeString(String val) {
        return val == null ? "" : val;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onRequestResult(RequestToken requestToken, int resultCode, Object data) {
        if (RequestToken.SEARCH_BY_KEYWORD.equals(requestToken)) {
            if (RESULT_OK == resultCode) {
                CourierAdapter adapter = new CourierAdapter(this, (List<Courier>) data);
                list.setAdapter(adapter);
                list.setOnItemClickListener(adapter);
                // getCount reads from the adapter just set, so this checks the size of the new
                // result.
                if (list.getCount() == 0) {
                    showToast("无搜索结果, 请重新输入关键字搜索，或通过找网点的方式查找自己附近的快递员和网点");
                    list.setBackgroundResource(R.drawable.no_result);
                } else {
                    list.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
            } else {
                // A failed reply carries an object whose text is shown, and the list keeps its
                // current contents.
                showToast(data.toString());
            }
        }
    }
}
