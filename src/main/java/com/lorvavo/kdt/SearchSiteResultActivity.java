/*
 * Activity that lists the couriers of one site. It sends a single SEARCH_SITE request from
 * onCreate with the "id" and "cid" extras and the current token, turning missing extras into empty
 * strings first. The reply fills the list through a CourierAdapter, which also receives row taps.
 * An empty result shows a toast and a background image.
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

public class SearchSiteResultActivity extends XDBaseActivity implements RequestManager.OnGetDataResult {
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchresult);
        list = (ListView) findViewById(R.id.list);
        String siteId = toSafeString(getIntent().getStringExtra("id"));
        String cid = toSafeString(getIntent().getStringExtra("cid"));
        showToast("正在请求数据");
        DataManager instance = DataManager.getInstance();
        instance.requestForResult(RequestToken.SEARCH_SITE,
                this,
                RequestToken.SEARCH_SITE.makeRequestParam(siteId, cid, instance.getToken()));
    }

    @Override
    public void onTitleBackClicked(View v) {
        finish();
    }

    /**
     * Maps null to an empty string, so neither extra reaches makeRequestParam as null.
     */
    private String toSafeString(String val) {
        return val == null ? "" : val;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onRequestResult(RequestToken requestToken, int resultCode, Object data) {
        // Only replies to SEARCH_SITE are handled; there is no request on resume, so the list
        // keeps the result fetched at creation.
        if (RequestToken.SEARCH_SITE.equals(requestToken)) {
            if (RESULT_OK == resultCode) {
                CourierAdapter adapter = new CourierAdapter(this, (List<Courier>) data);
                list.setAdapter(adapter);
                list.setOnItemClickListener(adapter);
                if (list.getCount() == 0) {
                    showToast("无搜索结果");
                    list.setBackgroundResource(R.drawable.no_result);
                } else {
                    list.setBackgroundResource(getResources().getColor(android.R.color.transparent));
                }
            } else {
                // On failure the message text is shown, and the list keeps whatever it held.
                showToast(data.toString());
            }
        }
    }
}
