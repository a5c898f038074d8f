/*
 * Activity for choosing a followed courier to place an order with. It requests the FAV_COURIER
 * list once on creation, drops every courier whose canTakeOrder is false, and shows the rest.
 * Tapping a row returns that courier to the caller with result code 5 and finishes. When no
 * courier remains, a dialog offers to go searching, which finishes with result code 30, or to
 * cancel, which finishes without setting a result.
 */
package com.lorvavo.kdt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lorvavo.kdt.courier.Courier;
import com.lorvavo.kdt.courier.CourierAdapter;
import com.lorvavo.kdt.courier.DataManager;
import com.lorvavo.kdt.courier.RequestManager;
import com.lorvavo.kdt.courier.RequestToken;
import com.lorvavo.xdcommonapp.XDBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectCourierActivity extends XDBaseActivity implements RequestManager.OnGetDataResult {

    private ListView favList;

    /**
     * The filtered list shown by favAdapter; row positions index into it, so it must be the same
     * list the adapter was given.
     */
    private List<Courier> courierList;

    private CourierAdapter favAdapter;

    private Button backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_courier);
        favList = (ListView) findViewById(R.id.fav_list);
        favList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into courierList because the adapter was built from
                // this list.
                Courier courier = courierList.get(position);
                Intent i = new Intent();
                // Courier is stored as an intent extra, so it must be Serializable or Parcelable.
                i.putExtra("courier", courier);
                i.putExtra("action", 1);
                // Returns the custom result code 5 rather than RESULT_OK, so the caller has to
                // check for that value.
                setResult(5, i);
                finish();
            }
        });
        backBtn = (Button) findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getFavouriteCourier();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void getFavouriteCourier() {
        String token = getToken();
        DataManager instance = DataManager.getInstance();
        instance.requestForResult(RequestToken.FAV_COURIER, this,
                RequestToken.FAV_COURIER.makeRequestParam(token));
    }

    private String getToken() {
        return DataManager.getInstance().getToken();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onRequestResult(RequestToken requestToken, int resultCode, Object data) {
        // Any successful reply is read as the courier list, whatever its token; FAV_COURIER is the
        // only request sent from here.
        if (resultCode == RESULT_OK) {
            courierList = (List<Courier>) data;
            // A null list becomes empty, so the filter and the empty-list dialog below still run.
            if (courierList == null) {
                courierList = new ArrayList<Courier>();
            }
            // Removes entries in place and advances only when one is kept, since each removal
            // shifts the next courier into index i; for example [A, B-no, C-no, D] keeps A and D.
            // The list must allow removal.
            int i = 0;
            while (i < courierList.size()) {
                Courier courier = courierList.get(i);
                if (!courier.canTakeOrder()) {
                    courierList.remove(i);
                } else {
                    i++;
                }
            }

            // The dialog appears on top, and the empty adapter is still set below it.
            if (courierList.size() == 0) {
                // 没有关注
                AlertDialog.Builder build = new AlertDialog.Builder(this);
                build.setTitle("暂无关注");
                build.setMessage("没有可下单的快递员，是否现在去搜索？");
                build.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Returns result code 30 with an intent whose "action" extra ends as 2.
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.putExtra("action", R.id.main_menu_kd);
                        intent.putExtra("action", 2);
                        setResult(30, intent);
                        finish();
                    }
                });
                build.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling finishes without setResult, so the caller receives
                        // RESULT_CANCELED.
                        finish();
                    }
                });
                AlertDialog dialog = build.create();
                dialog.show();
            }
            favAdapter = new CourierAdapter(this, courierList);
            favList.setAdapter(favAdapter);
        }
    }

}
