/*
 * Activity that shows the tracking log for one order, identified by the "cid" and "kid" extras
 * from the search screen. It requests the log through DataManager on creation and on each retry
 * tap. The reply arrives in onRequestResult, which stores the list and hands it to LogAdapter
 * through resetLog. The sort button toggles between two time orders by replacing logList with a
 * sorted copy and refreshing the same adapter. waitRetry allows at most one request in flight: it
 * is set before a request is sent and cleared only when the matching reply returns.
 */
package com.lorvavo.kdt;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavo.kdt.bean.ExpressLog;
import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.kdt.util.DateUtils;
import com.lorvavo.xdcommonapp.XDBaseActivity;

import java.util.Arrays;
import java.util.List;

public class SearchOrderResultActivity extends XDBaseActivity implements RequestManager.OnGetDataResult {
    private ViewGroup container;
    private TextView company, orderid;
    private String cid, kid;
    private List<ExpressLog> logList;
    private ListView logLv;
    private LogAdapter adapter;
    private TextView sortTv;
    private ImageView sortIv;
    private View sortBtn;
    /**
     * Current sort direction; it is false before the first tap, so the first tap sorts oldest
     * first.
     */
    private boolean up = false;
    private View retryBtn;
    /**
     * True from the moment a request is sent until its reply arrives, so retry taps in between are
     * ignored.
     */
    private boolean waitRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_order_result);
        orderid = (TextView) findViewById(R.id.kid);
        company = (TextView) findViewById(R.id.comapny);
        container = (ViewGroup) findViewById(R.id.container);
        logLv = (ListView) findViewById(R.id.lv_log);
        sortTv = (TextView) findViewById(R.id.tv_sort_label);
        sortIv = (ImageView) findViewById(R.id.iv_sort);
        sortBtn = findViewById(R.id.ll_sort_btn);
        sortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no data or a single entry there is nothing to reorder, so the direction and
                // labels stay as they are.
                if (logList == null || logList.size() < 2) {
                    return;
                }
                up = !up;
                if (up) {
                    sortByUp();
                    sortTv.setText("降序");
                    sortTv.setTextColor(0xFF1ABC9C);
                    sortIv.setImageResource(R.drawable.down_point);
                } else {
                    sortByDown();
                    sortTv.setText("升序");
                    sortTv.setTextColor(0xFFFB7F42);
                    sortIv.setImageResource(R.drawable.up_point);
                }
                // The sort methods replace logList, and the adapter reads logList on every call,
                // so a notify is enough to show the new order.
                resetLog();
            }
        });
        retryBtn = findViewById(R.id.retry);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
        cid = getIntent().getStringExtra("cid");
        kid = getIntent().getStringExtra("kid");
        // append adds the order number after any text the layout already gives this view.
        orderid.append(kid);
        company.setText(getIntent().getStringExtra("cname"));
        retry();
    }

    /**
     * Bubble sort by timestamp, smallest first, on an array copy of the log; for example times 30,
     * 10, 20 become 10, 20, 30. Every entry must have a non-null time, and resetLog hides the sort
     * button otherwise. The result is a fixed-size list backed by the array.
     */
    private void sortByUp() {
        int size = logList.size();
        ExpressLog[] expresses = new ExpressLog[size];
        logList.toArray(expresses);
        int i, j;
        for (i = 0; i < size - 1; i++) {
            for (j = 0; j < size - i - 1; j++) {
                if (expresses[j].getTime().getTime() > expresses[j + 1].getTime().getTime()) {
                    ExpressLog temp = expresses[j];
                    expresses[j] = expresses[j + 1];
                    expresses[j + 1] = temp;
                }
            }
        }
        logList = Arrays.asList(expresses);
    }

    /**
     * Same bubble sort with the comparison reversed, giving newest first: 30, 10, 20 becomes 30,
     * 20, 10. Equal times are never swapped, so their relative order is kept.
     */
    private void sortByDown() {
        int size = logList.size();
        ExpressLog[] expresses = new ExpressLog[size];
        logList.toArray(expresses);
        int i, j;
        for (i = 0; i < size - 1; i++) {
            for (j = 0; j < size - i - 1; j++) {
                if (expresses[j].getTime().getTime() < expresses[j + 1].getTime().getTime()) {
                    ExpressLog temp = expresses[j];
                    expresses[j] = expresses[j + 1];
                    expresses[j + 1] = temp;
                }
            }
        }
        logList = Arrays.asList(expresses);
    }

    /**
     * Shows a progress toast and sends one LOGISTICS_TRACK request with the company id, order
     * number and current token; it does nothing while an earlier request is still pending.
     */
    private void retry() {
        if (!waitRetry) {
            showToast("正在请求数据");
            waitRetry = true;
            DataManager.getInstance().requestForResult(RequestToken.LOGISTICS_TRACK, this,
                    RequestToken.LOGISTICS_TRACK.makeRequestParam(cid, kid, DataManager.getInstance().getToken()));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onRequestResult(RequestToken requestToken, int resultCode, Object data) {
        // Replies for other tokens are ignored and leave waitRetry unchanged.
        if (RequestToken.LOGISTICS_TRACK.equals(requestToken)) {
            waitRetry = false;
            if (RESULT_OK == resultCode) {
                retryBtn.setVisibility(View.GONE);
                // The received list replaces any sorted copy, so the entries appear in the order
                // the reply gives them.
                logList = (List<ExpressLog>) data;
                resetLog();
            } else {
                showToast(data.toString());
                // On failure, data is shown as text and the retry button appears; only a
                // successful reply hides it again.
                retryBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the sort button when any entry lacks a time, because both sort methods call getTime()
     * on every entry. The adapter is created once and afterwards only notified, since it reads
     * logList directly.
     */
    private void resetLog() {
        boolean isNull = false;
        for (ExpressLog log : logList) {
            if (log.getTime() == null) {
                isNull = true;
                break;
            }
        }
        if (isNull) {
            sortBtn.setVisibility(View.GONE);
        } else {
            sortBtn.setVisibility(View.VISIBLE);
        }
        if (adapter == null) {
            adapter = new LogAdapter();
            logLv.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds no copy of its own and reads the activity's logList on every call, so replacing that
     * list takes effect after a notify.
     */
    private class LogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return logList.size();
        }

        @Override
        public Object getItem(int position) {
            return logList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ExpressLog log = logList.get(position);
            // A new row is inflated for every position; convertView is not reused.
            View v = View.inflate(SearchOrderResultActivity.this, R.layout.item_log, null);
            TextView contentTv = (TextView) v.findViewById(R.id.tv_log_content);
            TextView timeTv = (TextView) v.findViewById(R.id.tv_log_time);
            contentTv.setText(log.getContent());
            timeTv.setText(DateUtils.getTimeStr(log.getTime()));
            return v;
        }
    }
}
