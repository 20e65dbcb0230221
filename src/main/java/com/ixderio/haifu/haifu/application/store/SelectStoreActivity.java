/*
 * Shows a list built in code. The first row is the all-stores choice, and the other rows come from
 * the store-list request. storeNames and storeIds are parallel lists, so a tapped position gives
 * both the name and the id to save. The handler turns error codes into toasts or a logout, while
 * store data arrives through onData.
 */
package com.ixderio.haifu.haifu.application.store;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixderio.haifu.haifu.application.MyApplication;
import com.ixderio.haifu.haifu.base.component.utils.ConstraintUtils;
import com.ixderio.haifu.haifu.base.component.utils.LogoutUtils;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;
import com.ixderio.haifu.haifu.base.component.utils.RetrofitUtil;

import java.util.ArrayList;

/**
 * 选择门店: "全部门店" and the merchant's stores; the choice is saved as "storeNameSelect" and
 * "storeIdSelect" (-1 for all), which the order list reads back.
 */
public class SelectStoreActivity extends AppCompatActivity {

    /**
     * Index i here pairs with index i in storeIds; entries are only ever added to both together.
     */
    private ArrayList<String> storeNames = new ArrayList<>();
    private ArrayList<Integer> storeIds = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /**
     * Created during construction on the main thread, so it handles messages on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // An expired token first asks the server to log out, and LogoutUtils answers on
                // this same handler with 1001, 1000 or 1002.
                case 1111:
                    LogoutUtils.logout(SelectStoreActivity.this, handler);
                    break;
                case 1001:
                    LogoutUtils.logoutClearContent(SelectStoreActivity.this);
                    break;
                case 1000:
                case 1003:
                    ConstraintUtils.showMessageCenter(SelectStoreActivity.this, (String) msg.obj);
                    break;
                case 1002:
                    // Covers both a failed request and a reply with no body.
                    ConstraintUtils.showMessageCenter(SelectStoreActivity.this, "操作失败");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        ListView listView = new ListView(this);
        setContentView(listView);
        storeNames.add("全部门店");
        // -1 is the no-filter store id of the order list query.
        storeIds.add(-1);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, storeNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Committed synchronously, so the choice is stored before the page closes.
                MyInfoUtils.getInstance(SelectStoreActivity.this).getEditor()
                        .putString("storeNameSelect", storeNames.get(position))
                        .putInt("storeIdSelect", storeIds.get(position))
                        .commit();
                finish();
            }
        });
        String token = MyInfoUtils.getInstance(this).getMySharedPreferences().getString("token", "null");
        // dataCode 0 is never sent, because onData below delivers the stores itself.
        RetrofitUtil.createHttpApiInstance().getStoreList(token)
                .enqueue(new RetrofitUtil.HandlerCallback<JsonArray>(handler, 0, 1002) {
                    @Override
                    protected void onData(JsonArray stores) {
                        for (JsonElement store : stores) {
                            // Each store must be an object with a string name and an integer id;
                            // any other shape throws inside the callback.
                            storeNames.add(store.getAsJsonObject().get("name").getAsString());
                            storeIds.add(store.getAsJsonObject().get("id").getAsInt());
                        }
                        // Rows appended after the adapter was made appear only once this is
                        // called.
                        adapter.notifyDataSetChanged();
                    }
                });
    }
}
