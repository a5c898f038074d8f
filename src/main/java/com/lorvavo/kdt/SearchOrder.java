/*
 * Fragment for looking up a parcel by company and order number, with two tabs: a search form and a
 * history list. The company id and name come back from a picker activity, and the order number
 * comes from typing or a scan. Both replies arrive through onResult and are told apart by the
 * request codes below. A valid search opens the result screen, then records the query in the
 * DataManager history and in the "search_log" preferences. fillIn reads those preferences on the
 * next creation to prefill the form, and switching to the history tab rebuilds the list from
 * DataManager.
 */
package com.lorvavo.kdt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvavo.app.IFragment;
import com.lorvavo.app.IntentUtils;
import com.lorvavo.kdt.courier.DataManager;
import com.zxing.activity.CaptureActivity;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchOrder extends IFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    RadioGroup tab;
    private EditText orderId;
    private TextView companyName;
    private View first, second;
    /**
     * Company id and name from the picker, and the last searched order number; id must be
     * non-empty for checkInput to pass.
     */
    String id, kid, name;
    private Toast toast;
    private ListView listView;
    private SharedPreferences sp;
    /**
     * Request codes passed to startActivityForResult; onResult tells the picker reply and the
     * scanner reply apart by these values.
     */
    private static final int REQUEST_SCAN = 1;
    private static final int REQUEST_PICKER = 2;

    public SearchOrder(ViewGroup content) {
        super(content, R.layout.fragment_search_order);
    }

    @Override
    protected void fillIn(ViewGroup content) {
        tab = (RadioGroup) id(R.id.tab_title);
        tab.setOnCheckedChangeListener(this);
        first = id(R.id.first_page);
        second = id(R.id.second_page);
        orderId = (EditText) id(R.id.order_id);
        companyName = (TextView) id(R.id.company_name);
        // The second tab page and this ListView are the same view, so showing the second page
        // shows the history list.
        listView = (ListView) id(R.id.second_page);
        listView.setOnItemClickListener(new HistoryClickListener());
        id(R.id.company_picker).setOnClickListener(this);
        id(R.id.ok).setOnClickListener(this);
        id(R.id.scan).setOnClickListener(this);
        // Restores the last successful search; on first run all three default to empty, so
        // checkInput blocks a search until a company is picked.
        sp = context().getSharedPreferences("search_log", Activity.MODE_PRIVATE);
        id = sp.getString("company_id", "");
        name = sp.getString("company_name", "");
        kid = sp.getString("kid", "");
        companyName.setText(name);
        orderId.setText(kid);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.search) {
            first.setVisibility(View.VISIBLE);
            second.setVisibility(View.GONE);
        } else {
            first.setVisibility(View.GONE);
            second.setVisibility(View.VISIBLE);
            // A new adapter is built on every switch to this tab, so the list includes history
            // added by searches since the last visit.
            listView.setAdapter(new HistoryAdapter(DataManager.getInstance().getHistory()));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // context() must be an Activity here; the picked company comes back through the
            // hosting activity to onResult.
            case R.id.company_picker:
                ((Activity) context()).startActivityForResult(IntentUtils.getBtnClickOpenIntent(context(), CompanyPickerActivity.class),
                        REQUEST_PICKER);
                break;
            case R.id.ok:
                search();
                break;
            case R.id.scan:
                ((Activity) context()).startActivityForResult(IntentUtils.getBtnClickOpenIntent(context(), CaptureActivity.class),
                        REQUEST_SCAN);
            default:
                break;
        }
    }

    private void search() {
        if (checkInput()) {
            Intent intent = IntentUtils.getBtnClickOpenIntent(context(), SearchOrderResultActivity.class);
            intent.putExtra("cid", id);
            // The order number is read from the field at search time, so a typed or scanned value
            // replaces the restored one.
            kid = orderId.getText().toString();
            intent.putExtra("kid", kid);
            intent.putExtra("cname", name);
            startActivity(intent);
            // History and preferences are written after the result screen is started, and both
            // store the same id, name and order number.
            DataManager.getInstance().addHistory(id, name, kid);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("company_id", id);
            edit.putString("company_name", name);
            edit.putString("kid", kid);
            // commit writes synchronously and blocks until the preferences are saved.
            edit.commit();
        }
    }

    /**
     * Checks the order field first, so with both values missing only the field error shows;
     * returns true only when the order number and company id are both non-empty.
     */
    private boolean checkInput() {
        boolean ret = false;
        if (TextUtils.isEmpty(orderId.getText())) {
            orderId.setError("请输入订单号");
        } else if (TextUtils.isEmpty(id)) {
            showToast("请选择公司");
        } else {
            ret = true;
        }
        return ret;
    }

    private void showToast(String msg) {
        // One Toast is created lazily and reused, so repeated messages replace the text instead of
        // stacking new toasts.
        if (toast == null) {
            toast = Toast.makeText(context(), msg, Toast.LENGTH_SHORT);
        }
        toast.setText(msg);
        toast.show();
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK leave the current company and order number untouched.
        if (requestCode == REQUEST_PICKER) {
            if (resultCode == Activity.RESULT_OK) {
                id = data.getStringExtra("id");
                name = data.getStringExtra("name");
                companyName.setText(name);
            }
        } else if (requestCode == REQUEST_SCAN) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanned value only fills the field; it is saved only when a later search
                // passes checkInput.
                orderId.setText(data.getStringExtra("result"));
            }
        }
    }

    /**
     * Caches the three TextViews of a row so that reused rows skip findViewById.
     */
    private class ViewHolder {
        TextView kid, time, cname;
    }

    private class HistoryAdapter extends BaseAdapter {
        /**
         * Entries are read by key: "kid", "time" and "cname" in bindView, plus "cid" in the click
         * listener.
         */
        List<HashMap<String, String>> history;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        public HistoryAdapter(List<HashMap<String, String>> data) {
            history = data;
        }

        @Override
        public int getCount() {
            return history.size();
        }

        @Override
        public Object getItem(int position) {
            return history.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                // Rows are inflated only when no recycled view is offered; the company name view
                // is made visible once at inflation, so every row shows it.
                convertView = LayoutInflater.from(context()).inflate(R.layout.track_item, parent, false);
                holder = new ViewHolder();
                holder.kid = (TextView) convertView.findViewById(R.id.content);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.cname = (TextView) convertView.findViewById(R.id.cname);
                holder.cname.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            bindView(holder, history.get(position));
            return convertView;
        }

        private void bindView(ViewHolder holder, Map<String, String> data) {
            holder.kid.setText(data.get("kid"));
            // The "time" value must be a decimal string of epoch milliseconds, or Long.parseLong
            // throws; for example "0" formats as 1970-01-01 00:00 when the device zone is UTC.
            holder.time.setText("最后查询时间:" + dateFormat.format(Long.parseLong(data.get("time"))));
            holder.cname.setText(data.get("cname"));
        }
    }

    private class HistoryClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reopens the result screen with the stored company and order number, without running
            // checkInput or adding a new history entry.
            Map<String, String> data = (Map<String, String>) listView.getItemAtPosition(position);
            Intent intent = IntentUtils.getBtnClickOpenIntent(context(), SearchOrderResultActivity.class);
            intent.putExtra("cid", data.get("cid"));
            intent.putExtra("kid", data.get("kid"));
            intent.putExtra("cname", data.get("cname"));
            startActivity(intent);
        }
    }

}
