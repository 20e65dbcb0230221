/*
 * Shows a paged list of payment orders and lets the user narrow it by store, payment status, time
 * range and order number, open one order's detail, or print a statement for the chosen time range.
 * Every list load goes through getData, which hands a snapshot of the filter fields, pageNo and
 * handler to a new OrderListService. Replies come back as Messages on handler, which uses
 * booleanFreash and booleanFirst to decide whether to replace the rows, append them, or build a
 * new adapter. Listeners change the filters and flags first and then call getData. Printing is a
 * chain of handler messages: totals are fetched, confirmed in a dialog, then the details are
 * fetched and sent to a Bluetooth printer.
 */
package com.ixderio.haifu.haifu.application.main.orderlist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.application.bluetoothandprint.PrintDataOrderDetailService;
import com.ixderio.haifu.haifu.application.login.LoginActivity;
import com.ixderio.haifu.haifu.application.main.MainActivity;
import com.ixderio.haifu.haifu.application.order.OrderDetailActivity;
import com.ixderio.haifu.haifu.application.order.OrderDetailServices;
import com.ixderio.haifu.haifu.application.store.SelectStoreActivity;
import com.ixderio.haifu.haifu.base.component.http.bean.OrderPaySum;
import com.ixderio.haifu.haifu.base.component.http.bean.PrintSearchDtoBean;
import com.ixderio.haifu.haifu.base.component.http.response.ResponsePrintStatistics;
import com.ixderio.haifu.haifu.base.component.utils.ConstraintUtils;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;
import com.ixderio.haifu.haifu.base.component.utils.LoadingUtil;
import com.ixderio.haifu.haifu.base.component.utils.LogoutUtils;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;
import com.ixderio.haifu.haifu.base.component.utils.StringUtils;
import com.ixderio.haifu.haifu.base.component.wheelview.dialog.SelectDateDialog;
import com.ixderio.haifu.haifu.base.component.zbar.BackScanActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import qiu.niorgai.StatusBarCompat;

/**
 * One onClick switch serves the store name, search icons, add icon and load-fail text, plus the
 * two entries of the add popup.
 */
public class OrderFragment extends Fragment implements View.OnClickListener {

    private View viewFragment;
    private EditText twSearchInputClick;
    private Context context;
    private String token;
    private TextView twSearchClick;
    private LinearLayout ltSearchInputClick;
    private ImageView iwSearchview;
    private ImageView iwAddview;
    private TextView tvStorename;
    private TextView tvQueryOrder;
    private TextView tvPrint;
    private TextView spStatus;
    private PopupWindow popupWindow;
    private int role;
    private LinearLayout linearLoadFail;
    private TextView twTimewBtn;
    private FrameLayout orderBackgroud;
    /**
     * Empty timeStart and timeEnd mean no time range. The date dialog fills both as "yyyy-MM-dd
     * HH:mm:ss", and both list and print queries send them.
     */
    private String timeStart = "";
    private String timeEnd = "";
    private PullToRefreshListView refreshMyListView;
    /**
     * One-based page number. Every filter change resets it to 1, a pull-up raises it by one, and a
     * failed later page lowers it back.
     */
    private Integer pageNo = 1;
    private ListView refreshableView;
    private OrderPayAdapter adapter;
    /**
     * -1 is the default store and status filter. The status popup maps row position p to status p
     * - 1, so row 0 gives -1 and row 4 gives 3.
     */
    private Integer storeId = -1;
    private Integer status = -1;
    private String orderNumber = "";
    private String urlOderdetail;
    private SwipeRefreshLayout refreshLayout;
    private TextView tvLoadFail;
    /**
     * what codes that handler switches on; OrderListService replies are expected to carry these
     * values.
     */
    private final int ORDER_LIST_SUCCESS = 1;
    private final int ORDER_LIST_FAIL = 2;
    private final int ORDER_LIST_COUNT_NULL = 5;
    private final int PRINT_OK = 111;
    private static final int ORDER_PRINT_LIST_SUCCESS = 100;
    private final int ORDER_PRINT_LIST_IS_NULL = 101;
    private final int PRINT_FAIL = 222;
    private static final int INTERNET_FAIL = 103;
    private final int PRINT_MESSAGE = 7;
    private final int PRINT_MESSAGEFAIL = 9;
    private AlertDialog.Builder builder;
    private View printView;
    private LinearLayout linearLoad;
    /**
     * When true, the next non-empty page replaces orderList. A pull-up sets it false so the page
     * is appended instead. The handler sets it back to true after each success.
     */
    private boolean booleanFreash = true;
    private String detailOrderNumber;
    /**
     * Request code passed to startActivityForResult when role 0 taps the store name.
     */
    private final Integer REQUEST_CODE = 1001;
    private String storeName;
    private static final int GET_DATA_SUCCESS = 4;
    /**
     * Set by both pull gestures so that getData hides, rather than shows, the full-screen loading
     * view while the list's own indicator is visible. getData clears it each time.
     */
    private boolean isPullToRefresh = false;
    private String[] weekString;
    /**
     * True while a swipe refresh is running, so getData leaves the loading overlay alone. Both
     * handlers reset it on every message.
     */
    private Boolean fresh = false;

    private void initValue() {
        // Loads the weeks string array from resources into weekString.
        weekString = getResources().getStringArray(R.array.weeks);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here. Role -1 and token "null" are the fallbacks that
        // openOrderDetail treats as an expired login.
        role = getArguments().getInt("role", -1);
        token = getArguments().getString("token", "null");
        storeName = getArguments().getString("storeName", null);
    }

    private void getData() {
        // The overlay is touched only outside a swipe refresh. A pull gesture hides it, and any
        // other load shows it until the handler calls loadingHide.
        if (!fresh) {
            if (isPullToRefresh) {
                loadingHide();
            } else {
                loadingShow();
            }
        }
        // The static mtempTime goes back to "-1" on every load except pull-up paging.
        if (!isOnPullUpToRefresh) {
            mtempTime = "-1";
        }
        isPullToRefresh = false;
        // storeId is overwritten from storeIdSelect on every request, so the value read in
        // onResume is the one sent.
        storeId = storeIdSelect;
        boolean isNetworkConnected = InternetUtils.isNetworkConnected(getActivity());
        // When offline, INTERNET_FAIL is posted to the same handler, so the fail panel and refresh
        // flags are updated just as for a server reply.
        if (!isNetworkConnected) {
            ConstraintUtils.showMessageCenter(getActivity(), "网络未连接");
            handler.sendEmptyMessage(INTERNET_FAIL);
        } else {
            // The service gets the current filter values and handler. Later changes to these
            // fields do not affect a request already built.
            OrderListService orderListService = new OrderListService(
                    context, role, orderNumber, storeId, timeStart,
                    timeEnd, pageNo, status, token, handler
            );
            orderListService.getOrderList();
        }
    }

    /**
     * Tracked by onHiddenChanged because hide/show transactions do not call onResume, and the
     * status bar should be recoloured only while this fragment is showing.
     */
    private boolean isFragmentHidden = false;

    @Override
    public void onResume() {
        super.onResume();
        if (!isFragmentHidden) {
            StatusBarCompat.setStatusBarColor(getActivity(), getResources().getColor(R.color.themeColor));
        }
        // Only role 0 can switch stores. Its selection is kept in shared preferences under
        // storeNameSelect and storeIdSelect, defaulting to "全部门店" and -1, so the choice survives
        // returning from SelectStoreActivity.
        if (role == 0) {
            String storeNameSelect = MyInfoUtils.getInstance(getActivity()).getMySharedPreferences().getString("storeNameSelect", "全部门店");
            storeIdSelect = MyInfoUtils.getInstance(getActivity()).getMySharedPreferences().getInt("storeIdSelect", -1);
            tvStorename.setText(storeNameSelect);
            storeId = storeIdSelect;
        }
        // Each resume reloads page 1 in replace mode, for example after coming back from an order
        // detail screen.
        pageNo = 1;
        isOnPullUpToRefresh = false;
        getData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        isFragmentHidden = hidden;
        if (!hidden) {
            StatusBarCompat.setStatusBarColor(getActivity(), getResources().getColor(R.color.themeColor));
        }
    }

    /**
     * Public static, so the value is shared by all instances and visible outside the class.
     * isOnPullUpToRefresh is true only from a pull-up until the handler handles success or
     * INTERNET_FAIL.
     */
    public static String mtempTime = "-1";
    public static boolean isOnPullUpToRefresh = false;
    /**
     * This handler serves only the order-detail request. Code 1 opens the detail for
     * detailOrderNumber, which was captured when the row was tapped.
     */
    Handler handlerOrder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Intent intent = new Intent(context, OrderDetailActivity.class);
                    intent.putExtra("orderNumber", detailOrderNumber);
                    startActivity(intent);
                    break;
                // Codes 1000 to 1003 and 1111 are handled exactly as in handler. For 1111, handler
                // (not handlerOrder) is passed to LogoutUtils.logout.
                case 1000:
                    String errMsgLogout = (String) msg.obj;
                    ConstraintUtils.showMessageCenter(getActivity(), errMsgLogout);
                    break;
                case 1001:
                    LogoutUtils.logoutClearContent(getActivity());
                    break;
                case 1002:
                    ConstraintUtils.showMessageCenter(getActivity(), "操作失败");
                    break;
                case 1003:
                    String errMsg = (String) msg.obj;
                    ConstraintUtils.showMessageCenter(getActivity(), errMsg);
                    break;
                case 1111:
                    LogoutUtils.logout(getActivity(), handler);
                    break;
            }
            // Runs after every message, including unmatched codes. This re-enables the Enter-key
            // search and stops the swipe spinner.
            fresh = false;
            inputSearchClick = true;
            refreshLayout.setRefreshing(false);
        }
    };


    /**
     * Read once, when the fragment is constructed, and used to build the role-specific detail
     * URLs.
     */
    private String BASEURL = InternetUtils.getBaseUrl();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context holds the host activity from here on. openOrderDetail later casts it to
        // MainActivity.
        context = getActivity();
        viewFragment = inflater.inflate(R.layout.fragment_order, container, false);
        refreshMyListView = viewFragment.findViewById(R.id.lw_orderlist);
        refreshMyListView.setMode(PullToRefreshBase.Mode.BOTH);//支持上拉和下拉刷新
        linearLoadFail = viewFragment.findViewById(R.id.lt_loadfail);
        ltLoadRefresh = viewFragment.findViewById(R.id.lt_load_refresh);
        loadingImageView = viewFragment.findViewById(R.id.iv_loading);
        tvLoadFail = viewFragment.findViewById(R.id.tv_loadfail);
        refreshLayout = viewFragment.findViewById(R.id.st_refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.themeColor, R.color.themeColor, R.color.themeColor, R.color.themeColor);
        refreshLayout.setSize(SwipeRefreshLayout.LARGE);
        refreshLayout.setProgressBackgroundColor(R.color.whiteColor);
        // A swipe refresh goes through setSearchClickUiHide, which clears the search text and
        // calls getData. A swipe therefore also drops any order-number filter.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageNo = 1;
                refreshLayout.setRefreshing(true);
                fresh = true;
                setSearchClickUiHide();
            }
        });
        tvStorename = viewFragment.findViewById(R.id.tv_storename);
        // Initial text from the arguments. For role 0, onResume replaces it with the stored
        // selection.
        if (storeName != null) {
            tvStorename.setText(storeName);
        }
        twSearchClick = viewFragment.findViewById(R.id.tw_search_click);
        ltSearchInputClick = viewFragment.findViewById(R.id.lt_search_input_click);
        twSearchInputClick = viewFragment.findViewById(R.id.tw_search_input_click);
        iwSearchview = viewFragment.findViewById(R.id.iw_searchview);
        twSearchInputClick.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // onKey fires for both the down and up of Enter. inputSearchClick lets only the
                // first one start a request, until a handler message resets the flag.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    //隐藏软键盘
                    InputMethodManager inputManage =
                            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManage.hideSoftInputFromWindow(twSearchInputClick
                            .getWindowToken(), 0);
                    orderNumber = twSearchInputClick.getText().toString();
                    // An empty entry closes the search bar and reloads unfiltered. Any other text
                    // reloads page 1 filtered by that order number.
                    if (inputSearchClick) {
                        inputSearchClick = false;
                        if (TextUtils.isEmpty(orderNumber)) {
                            setSearchClickUiHide();
                        } else {
                            pageNo = 1;
                            getData();
                        }
                    }
                }
                // Returning false lets the EditText process the key as well.
                return false;
            }
        });
        iwAddview = viewFragment.findViewById(R.id.iw_addview);
        // Only role 0 gets a click target on the store name. Other roles show their own store from
        // the "storeName" preference, default "未知", and the compound drawables are removed.
        if (role == 0) {
            tvStorename.setOnClickListener(this);
        } else {
            String storeName = MyInfoUtils.getInstance(getActivity()).getMySharedPreferences().getString("storeName", "未知");
            tvStorename.setText(storeName);
            tvStorename.setCompoundDrawables(null, null, null, null);
        }
        iwSearchview.setOnClickListener(this);
        twSearchClick.setOnClickListener(this);
        iwAddview.setOnClickListener(this);
        tvLoadFail.setOnClickListener(this);
        // The inner ListView of the pull-to-refresh wrapper; adapters are always set on this view.
        refreshableView = refreshMyListView.getRefreshableView();
        spStatus = viewFragment.findViewById(R.id.tw_order_status);
        spStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup and adapter are built on every tap. The label order in statusString
                // must match the position cases below.
                View popView = View.inflate(context, R.layout.popupwindow_list, null);
                final PopupWindow popupWindowList = new PopupWindow(popView, LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                popView.setBackgroundColor(Color.rgb(80, 80, 80));
                ListView listView = popView.findViewById(R.id.lw_order_status);
                String[] statusString = new String[]{
                        "全部状态",
                        "支付成功",
                        "支付失败",
                        "待支付",
                        "退款"};
                ArrayAdapter<String> simpleAdapter = new ArrayAdapter<String>(context, R.layout.popupwindow_item, statusString);
                listView.setAdapter(simpleAdapter);
                popupWindowList.setFocusable(true);
                // A background drawable is set so outside touches and the back key can dismiss the
                // popup.
                popupWindowList.setBackgroundDrawable(new BitmapDrawable());
                popupWindowList.setOutsideTouchable(true);
                popupWindowList.setTouchable(true);
                popupWindowList.showAsDropDown(spStatus, 0, 0);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                status = -1;
                                spStatus.setText("全部状态");
                                break;
                            case 1:
                                status = 0;
                                spStatus.setText("支付成功");
                                break;
                            case 2:
                                status = 1;
                                spStatus.setText("支付失败");
                                break;
                            case 3:
                                status = 2;
                                spStatus.setText("待支付");
                                break;
                            case 4:
                                status = 3;
                                spStatus.setText("退款");
                                break;
                        }
                        // A status change always replaces the list from page 1 and then closes the
                        // popup.
                        booleanFreash = true;
                        pageNo = 1;
                        getData();
                        popupWindowList.dismiss();
                    }
                });
            }
        });
        twTimewBtn = viewFragment.findViewById(R.id.spinnertime);
        twTimewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SelectDateDialog mSelectDateDialog = new SelectDateDialog(context);
                mSelectDateDialog.setOnClickListener(new SelectDateDialog.OnClickListener() {
                    @Override
                    public boolean onSure(int year, int month, int day, int hour, int yearend, int monthend, int dayend, int hourend, long time, long endtime) {
                        // Rejects a start at or after the end. Equal instants also fail, so the
                        // range must be at least one millisecond long.
                        if (time >= endtime) {
                            ConstraintUtils.showMessageCenter(context, "开始时间应该小于结束时间");
                        } else {
                            // Rows are cleared before the new range is formatted. booleanFirst
                            // makes an appended first page get a new adapter.
                            orderList.clear();
                            timeStart = dateFormat.format(time);
                            timeEnd = dateFormat.format(endtime);
                            twTimewBtn.setTextSize(10);
                            twTimewBtn.setText(timeStart + "\n");
                            twTimewBtn.append(timeEnd);
                            booleanFirst = true;
                            pageNo = 1;
                            getData();
                        }
                        return false;
                    }

                    @Override
                    public boolean onCancel() {
                        // Cancel clears the range, restores the 16sp "选择时间" label and reloads page
                        // 1 with no time filter.
                        timeStart = "";
                        timeEnd = "";
                        twTimewBtn.setTextSize(16);
                        pageNo = 1;
                        twTimewBtn.setText("选择时间");
                        getData();
                        return false;
                    }

                    @Override
                    public boolean onThreeDay(long setTime, long setTimeend) {
                        orderList.clear();
                        timeStart = dateFormat.format(setTime);
                        timeEnd = dateFormat.format(setTimeend);
                        twTimewBtn.setTextSize(10);
                        twTimewBtn.setText(timeStart + "\n");
                        twTimewBtn.append(timeEnd);
                        booleanFirst = true;
                        pageNo = 1;
                        getData();
                        return false;
                    }

                    @Override
                    public boolean onSevenDay(long setTime, long setTimeend) {
                        orderList.clear();
                        timeStart = dateFormat.format(setTime);
                        timeEnd = dateFormat.format(setTimeend);
                        twTimewBtn.setTextSize(10);
                        twTimewBtn.setText(timeStart + "\n");
                        twTimewBtn.append(timeEnd);
                        booleanFirst = true;
                        pageNo = 1;
                        getData();
                        return false;
                    }


                    @Override
                    public boolean onOneMonth(long setTime, long setTimeend) {
                        timeStart = dateFormat.format(setTime);
                        timeEnd = dateFormat.format(setTimeend);
                        twTimewBtn.setTextSize(10);
                        twTimewBtn.setText(timeStart + "\n");
                        twTimewBtn.append(timeEnd);
                        booleanFirst = true;
                        pageNo = 1;
                        getData();
                        return false;
                    }
                });
                // 默认显示一天前到当前时间
                long oneDayTime = 24 * 60 * 60 * 1000;
                // Both instants are formatted as "yyyy-MM-dd-HH" and split on "-" into year,
                // month, day and hour strings. 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in
                // an int.
                final SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd-HH");
                final Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                final Date startDate = new Date(System.currentTimeMillis() - oneDayTime);//获取一天前的时间
                String d = dateFormat2.format(curDate);
                String s = dateFormat2.format(startDate);
                String[] time = d.split("-");
                String[] startTime = s.split("-");
                // Months are passed minus one, so a formatted month "03" becomes 2. The dialog
                // opens on the span from 24 hours ago until now.
                mSelectDateDialog.show(Integer.parseInt(startTime[0]), Integer.parseInt(startTime[1]) - 1, Integer.parseInt(startTime[2]), Integer.parseInt(startTime[3])
                        , Integer.parseInt(time[0]),
                        Integer.parseInt(time[1]) - 1, Integer.parseInt(time[2]), Integer.parseInt(time[3]));

            }
        });

        refreshMyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrderPaySum orderPaySum = (OrderPaySum) parent.getItemAtPosition(position);
                String time = orderPaySum.time;
                // Only rows whose OrderPaySum.time is empty open a detail. The order number is
                // read from the row's pay_order text, not from the item.
                if (TextUtils.isEmpty(time) && booleanFirstClickListView) {
                    TextView tt = view.findViewById(R.id.pay_order);
                    detailOrderNumber = tt.getText().toString();
                    openOrderDetail();
                    // Debounce: further taps are ignored until a background thread sets the flag
                    // back after 2000 ms, so one order is not requested twice.
                    booleanFirstClickListView = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                booleanFirstClickListView = true;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });
        refreshMyListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling down resets to page 1 in replace mode. setSearchClickUiHide then clears
                // the search and starts the load.
                pageNo = 1;
                booleanFreash = true;
                isPullToRefresh = true;
                setSearchClickUiHide();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling up appends the next page, for example pageNo 2 becomes 3. On failure the
                // handler steps pageNo back.
                booleanFreash = false;
                isPullToRefresh = true;
                isOnPullUpToRefresh = true;
                pageNo++;
                getData();
            }
        });
        // Only the loading overlay is visible until the first reply. The first request itself is
        // sent by onResume.
        loadingShow();
        refreshLayout.setVisibility(View.INVISIBLE);
        linearLoadFail.setVisibility(View.INVISIBLE);
        refreshMyListView.setVisibility(View.INVISIBLE);
        return viewFragment;
    }
    private LinearLayout ltLoadRefresh;
    private ImageView loadingImageView;
    /**
     * Totals from the latest PRINT_OK. The confirmation dialog and changeDateForPrint both read
     * them.
     */
    private ResponsePrintStatistics printStatistics;
    private void openOrderDetail() {
        // Either sentinel from onCreate means no usable login. The user is sent to LoginActivity
        // and the host MainActivity is finished, so no request is made.
        if (role == -1 || "null".equals(token)) {
            Intent intent = new Intent(context, LoginActivity.class);
            ConstraintUtils.showMessageCenter(context,"登陆过期，请重新登陆");
            startActivity(intent);
            MainActivity mainActivity = (MainActivity) context;
            mainActivity.finish();
            return;
        } else {
            // Role 0 uses /order/app/info, role 1 /order/app/store-info, and any other role
            // /order/app/clerk-info.
            if (role == 0) {
                urlOderdetail = BASEURL + "/order/app/info";//根据不同的身份选择不同的url
            } else if (role == 1) {
                urlOderdetail = BASEURL + "/order/app/store-info";
            } else {
                urlOderdetail = BASEURL + "/order/app/clerk-info";
            }
        }
        OrderDetailServices orderDetailServices = new OrderDetailServices(context);
        // The reply arrives on handlerOrder, which opens OrderDetailActivity for detailOrderNumber
        // on code 1.
        orderDetailServices.getOrderDetail(urlOderdetail, detailOrderNumber, token, handlerOrder);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tw_search_click:
                setSearchClickUiHide();
                break;
            case R.id.iw_addview:
                showPopUpWindow();
                break;
            case R.id.tv_storename:
                Intent intent = new Intent(getActivity(), SelectStoreActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
                break;
            case R.id.iw_searchview:
                setSearchClickUiShow();
                break;
            // Tapping the fail text retries from page 1.
            case R.id.tv_loadfail:
                pageNo = 1;
                getData();
                break;
            // tv_query_order and tv_print exist only inside the add popup, so popupWindow has been
            // created by showPopUpWindow before these cases run.
            case R.id.tv_query_order:
                Intent intent1 = new Intent(getActivity(), BackScanActivity.class);
                popupWindow.dismiss();
                getActivity().startActivity(intent1);
                System.out.println("我是查询订单");
                break;
            case R.id.tv_print:
                popupWindow.dismiss();
                System.out.println("我是打印流水");
                getPrintQurePopupWindow();
                break;
        }
    }

    // 显示popupWindow在view作为锚点的上下左右
    private void showPopUpWindow() {
        // A new popup is built on every tap.
        int[] location = new int[2];
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.popupwindow_add, null);
        popupWindow = new PopupWindow(getActivity());
        // 加载popupWindow的布局文件
        popupWindow.setContentView(view);
        popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setBackgroundColor(Color.rgb(80, 80, 80));
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        // Placed one anchor-width left of the anchor and just below it. An anchor at (980, 60), 60
        // wide and 60 tall, puts the popup's top-left at (920, 120).
        iwAddview.getLocationOnScreen(location);
        popupWindow.showAtLocation(iwAddview, Gravity.TOP | Gravity.LEFT, location[0] - iwAddview.getWidth(), location[1] + iwAddview.getHeight());
        tvQueryOrder = view.findViewById(R.id.tv_query_order);
        tvPrint = view.findViewById(R.id.tv_print);
        // Both entries route back to onClick, which dismisses the popup before acting.
        tvQueryOrder.setOnClickListener(this);
        tvPrint.setOnClickListener(this);
    }

    public void setSearchClickUiShow() {
        // Opening search swaps the add icon for the input row, then focuses the field and raises
        // the keyboard.
        twSearchClick.setVisibility(View.VISIBLE);
        ltSearchInputClick.setVisibility(View.VISIBLE);
        twSearchInputClick.setVisibility(View.VISIBLE);
        iwAddview.setVisibility(View.INVISIBLE);
        //获取焦点,并弹出软键盘
        twSearchInputClick.requestFocus();
        //弹出软键盘
        InputMethodManager inputManage =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManage.showSoftInput(twSearchInputClick, 0);
    }

    /**
     * Guards the Enter-key search against duplicate key events. Both handlers set it back to true
     * after any message.
     */
    private boolean inputSearchClick = true;

    public void setSearchClickUiHide() {
        // The text is cleared before orderNumber is read, so the reload that follows always has no
        // order-number filter.
        twSearchInputClick.setText("");
        twSearchClick.setVisibility(View.INVISIBLE);
        ltSearchInputClick.setVisibility(View.INVISIBLE);
        twSearchInputClick.setVisibility(View.INVISIBLE);
        iwAddview.setVisibility(View.VISIBLE);
        orderNumber = twSearchInputClick.getText().toString();
        getData();
        //隐藏软键盘
        InputMethodManager inputManage =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManage.hideSoftInputFromWindow(twSearchInputClick
                .getWindowToken(), 0);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Page number carried by ORDER_LIST_COUNT_NULL in msg.obj.
            int pageNoResponse = 0;
            super.handleMessage(msg);
            // Every message hides the loading overlay first, including print and logout codes.
            loadingHide();
            switch (msg.what) {
                case ORDER_LIST_SUCCESS:
                    // msg.obj is a raw ArrayList of the rows for the page just requested.
                    pageList = (ArrayList) msg.obj;
                    // An empty first page shows the fail panel. An empty later page keeps the
                    // current rows and only shows "暂无更多数据".
                    if (pageList.size() == 0) {
                        if (pageNo == 1) {
                            refreshLayout.setVisibility(View.VISIBLE);
                            linearLoadFail.setVisibility(View.VISIBLE);
                            refreshMyListView.setVisibility(View.INVISIBLE);
                        } else {
                            ConstraintUtils.showMessageCenter(getActivity(), "暂无更多数据");
                            refreshMyListView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (booleanFreash) {
                            // Replace mode clears the rows, copies the page in and sets a new
                            // adapter, so the list returns to the top.
                            orderList.clear();
                            orderList.addAll(pageList);
                            booleanFreash = true;
                            adapter = new OrderPayAdapter(context, orderList);
                            refreshableView.setAdapter(adapter);
                        } else {
                            // Append mode adds the page after the rows already loaded.
                            orderList.addAll(pageList);
                            // After a time filter change, orderList was cleared and booleanFirst
                            // was set. The first appended page then gets a fresh adapter, and
                            // later pages only notify the existing one.
                            if (booleanFirst) {
                                adapter = new OrderPayAdapter(context, orderList);
                                refreshableView.setAdapter(adapter);
                                booleanFirst = false;
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        // Any non-empty page hides the fail panel and shows the list.
                        refreshLayout.setVisibility(View.INVISIBLE);
                        linearLoadFail.setVisibility(View.INVISIBLE);
                        refreshMyListView.setVisibility(View.VISIBLE);
                    }
                    // Both flags return to their defaults, so the next load is a replace unless
                    // another pull-up sets append mode.
                    isOnPullUpToRefresh = false;
                    booleanFreash = true;
                    refreshMyListView.onRefreshComplete();
                    break;
                case ORDER_LIST_FAIL:
                    refreshMyListView.onRefreshComplete();
                    if (pageNo == 1) {
                        refreshLayout.setVisibility(View.VISIBLE);
                        linearLoadFail.setVisibility(View.VISIBLE);
                        refreshMyListView.setVisibility(View.INVISIBLE);
                    } else {
                        // The failed page is asked for again by the next pull-up.
                        pageNo--;
                        ConstraintUtils.showMessageCenter(getActivity(), "加载失败,请查看是否联网");
                    }
                    refreshMyListView.onRefreshComplete();
                    break;
                case INTERNET_FAIL:
                    refreshMyListView.onRefreshComplete();
                    refreshLayout.setVisibility(View.VISIBLE);
                    linearLoadFail.setVisibility(View.VISIBLE);
                    refreshMyListView.setVisibility(View.INVISIBLE);
                    tvLoadFail.setText("加载失败");
                    // The panel stands for page 1, so the next load replaces the list.
                    isOnPullUpToRefresh = false;
                    booleanFreash = true;
                    break;
                case ORDER_LIST_COUNT_NULL:
                    // The first page with no orders clears the rows and sets an empty adapter
                    // behind the "暂无数据" panel. A later page only shows a toast.
                    pageNoResponse = (Integer) msg.obj;
                    if (pageNoResponse == 1) {
                        orderList.clear();
                        refreshMyListView.onRefreshComplete();
                        tvLoadFail.setText("暂无数据");
                        refreshLayout.setVisibility(View.VISIBLE);
                        linearLoadFail.setVisibility(View.VISIBLE);
                        adapter = new OrderPayAdapter(context, orderList);
                        refreshableView.setAdapter(adapter);
                        System.out.println("到这里了");
                    } else {
                        ConstraintUtils.showMessageCenter(getActivity(), "暂无更多数据");
                    }
                    refreshMyListView.onRefreshComplete();
                    break;
                case ORDER_PRINT_LIST_SUCCESS:
                    // Detail rows for the confirmed range go straight to printData.
                    ArrayList<PrintSearchDtoBean> orderListPrint = (ArrayList<PrintSearchDtoBean>) msg.obj;
                    printData(orderListPrint);
                    break;
                case ORDER_PRINT_LIST_IS_NULL:
                    ConstraintUtils.showMessageCenter(getActivity(), "数据为空");
                    break;
                case PRINT_OK:
                    // 显示流水汇总，确认后打印明细
                    printStatistics = (ResponsePrintStatistics) msg.obj;
                    // builder and printView come from getPrintQurePopupWindow, which must run
                    // before the totals request that produces PRINT_OK.
                    builder.setView(printView);
                    final AlertDialog dialog = builder.show();
                    dialog.setCanceledOnTouchOutside(false);
                    Button cancleBtn = printView.findViewById(R.id.bn_cancle);
                    Button okBtn = printView.findViewById(R.id.bn_ok);
                    TextView moneyTotal = printView.findViewById(R.id.tw_amount);
                    TextView numberTotal = printView.findViewById(R.id.tw_number);
                    TextView timeRange = printView.findViewById(R.id.tw_time);
                    moneyTotal.setText("流水金额: " + printStatistics.amount + "元");
                    numberTotal.setText("流水笔数: " + printStatistics.number + "笔");
                    long startTime = printStatistics.startTime;
                    long endTime = printStatistics.endTime;
                    // Start and end come from the server's totals, not from timeStart and timeEnd.
                    String startTimeForString = StringUtils.getTimeForString(startTime);
                    String endTimeForString = StringUtils.getTimeForString(endTime);
                    timeRange.setText(startTimeForString + " 至 " + endTimeForString);
                    cancleBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    // Confirming fetches the detail rows, which come back as
                    // ORDER_PRINT_LIST_SUCCESS and are printed.
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getOrderPrintDetail();
                            dialog.dismiss();
                        }
                    });
                    break;
                case 1000:
                    String errMsgLogout = (String) msg.obj;
                    ConstraintUtils.showMessageCenter(getActivity(), errMsgLogout);
                    break;
                case 1001:
                    LogoutUtils.logoutClearContent(getActivity());
                    break;
                case 1002:
                    ConstraintUtils.showMessageCenter(getActivity(), "操作失败");
                    break;
                case 1003:
                    String errMsg = (String) msg.obj;
                    ConstraintUtils.showMessageCenter(getActivity(), errMsg);
                    break;
                case 1111:
                    LogoutUtils.logout(getActivity(), handler);
                    break;
            }
            // Runs after every message, whatever its code.
            fresh = false;
            refreshLayout.setRefreshing(false);
            inputSearchClick = true;
        }
    };

    public void getPrintQurePopupWindow() {
        // A new view and builder are made on each print request before the totals call, so the
        // dialog shown on PRINT_OK uses them.
        printView = View.inflate(context, R.layout.popupwindow_print, null);
        builder = new AlertDialog.Builder(getActivity());
        getOrderCount();//获取订单汇总;
    }

    /**
     * Asks for totals over timeStart and timeEnd only; this constructor takes no store, status or
     * page. When offline only a toast appears and no message reaches handler.
     */
    private void getOrderCount() {
        boolean networkConnected = InternetUtils.isNetworkConnected(getActivity());
        if (!networkConnected) {
            ConstraintUtils.showMessageCenter(getActivity(), "网络未连接");
        } else {
            OrderListService orderListService = new OrderListService(context, role, timeStart, timeEnd, token, handler);
            orderListService.getPrintTotalMessage();
        }
    }

    /**
     * Same range and constructor as getOrderCount. The result arrives as ORDER_PRINT_LIST_SUCCESS
     * or ORDER_PRINT_LIST_IS_NULL.
     */
    private void getOrderPrintDetail() {
        boolean networkConnected = InternetUtils.isNetworkConnected(getActivity());
        if (!networkConnected) {
            ConstraintUtils.showMessageCenter(getActivity(), "网络未连接");
        } else {
            OrderListService orderListService = new OrderListService(context, role, timeStart, timeEnd, token, handler);
            orderListService.getPrintMessage();
        }
    }

    private void printData(ArrayList<PrintSearchDtoBean> orderListPrint) {
        String merchantNameText = MyInfoUtils.getInstance(getActivity()).getMySharedPreferences().getString("merchantName", "null");
        // The title is the merchant name padded with blank lines, or "null" when that preference
        // is missing.
        final String titleText = "\n\n\n\n" + merchantNameText + " \r\n\n\n";
        final String contentText = changeDateForPrint(orderListPrint);
        SharedPreferences mySharedPreferences = MyInfoUtils.getInstance(context).getMySharedPreferences();
        //=====================获取打印机的各个属性

        String address = mySharedPreferences.getString("deviceAddress", "null");
        // Copies default to 1 and the gap between copies to 3 seconds. For count 2 and delay 3,
        // the thread prints twice and sleeps about 6 seconds in total before disconnecting.
        final int   count = mySharedPreferences.getInt("printCount", 1);
        final int   delay = mySharedPreferences.getInt("printDelayTime", 3);
        boolean statusBlueTooth = mySharedPreferences.getBoolean("isPrinterOpenCurrent", true);
        //====================================获取结束
        if (!"null".equals(address)) {
            final PrintDataOrderDetailService printDataOrderDetailService = new PrintDataOrderDetailService(getActivity(), address);
            if (statusBlueTooth) {
                ConstraintUtils.showMessageCenter(context, "正在打印");
                // The connection is opened on the calling thread. Only the print loop and
                // disconnect run on a background thread.
                boolean connectResult = printDataOrderDetailService.connect();
                if (connectResult) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int mCount = count;
                            while (mCount >= 1) {
                                printDataOrderDetailService.printSearch(titleText, contentText);
                                try {
                                    Thread.sleep(delay * 1000);
                                    // If sleep is interrupted, mCount is not lowered, so that copy
                                    // is printed again.
                                    mCount --;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            printDataOrderDetailService.disconnect();
                        }
                    }).start();
                } else {
                    ConstraintUtils.showMessageCenter(context, "连接打印机失败，请检查打印机！");
                }
            } else {
                ConstraintUtils.showMessageCenter(context, "打印开关未打开，请打开打印机");
            }
        }else {
            ConstraintUtils.showMessageCenter(context, "请到打印机界面设置打印机");
        }
    }

    private String changeDateForPrint(ArrayList<PrintSearchDtoBean> orderListPrint) {
        // Returns null when no totals are held yet.
        String contentText = null;
        if (printStatistics != null) {
            long startTime = printStatistics.startTime;
            long endTime = printStatistics.endTime;
            String startTimeForStr = StringUtils.getTimeForString(startTime);
            String endTimeForStr = StringUtils.getTimeForString(endTime);
            int aliNumber = printStatistics.aliNumber;
            double aliAmount = printStatistics.aliAmount;
            int wxNumber = printStatistics.wxNumber;
            double wxAmount = printStatistics.wxAmount;
            int refundNumber = printStatistics.refundNumber;
            double refundAmount = printStatistics.refundAmount;
            int number = printStatistics.number;
            double amount = printStatistics.amount;

            // Layout: a header with the start and end times, then a line pair per order, then a
            // summary block.
            contentText = "*********   " + "流水明细" + "  *********\r\n\n";
            contentText += "起始时间" + "  " + startTimeForStr + "\r\n";
            contentText += "截止时间" + "  " + endTimeForStr + "\r\n";
            contentText += "- - - - - - - - - - - - - - - -\r\n";
            for (int i = 0; i < orderListPrint.size(); i++) {
                PrintSearchDtoBean printSearchDtoBean = orderListPrint.get(i);
                int type = printSearchDtoBean.type;
                double orderAmount = printSearchDtoBean.orderAmount;
                long payTime = printSearchDtoBean.payTime;
                String s = StringUtils.getTimeForString(payTime);
                // Type 0 rows get the 微信 label and type 1 rows the 支付宝 label. Rows of any other
                // type print only their time line.
                if (type == 0) {
                    contentText += "微　　信" + "  " + orderAmount + "元\r\n";
                } else if (type == 1) {
                    contentText += "支 付 宝" + "  " + orderAmount + "元\r\n";
                }
                contentText += "　　　　" + "  " + s + "\r\n\n";
            }
            contentText += "\r\n";
            contentText += "*********   " + "流水统计" + "  *********\r\n\n";
            // The summary numbers go through StringUtils.getContentText with width arguments 10
            // and 9.
            contentText += "支 付 宝" + StringUtils.getContentText(aliNumber + "", 10) + "笔" + StringUtils.getContentText(aliAmount + "", 9) + "元\r\n";
            contentText += "微　　信" + StringUtils.getContentText(wxNumber + "", 10) + "笔" + StringUtils.getContentText(wxAmount + "", 9) + "元\r\n";
            contentText += "含　　退" + StringUtils.getContentText(refundNumber + "", 10) + "笔" + StringUtils.getContentText(refundAmount + "", 9) + "元\r\n";
            contentText += "流水笔数" + StringUtils.getContentText(number + "", 10) + "笔\r\n";
            contentText += "流水金额" + StringUtils.getContentText(amount + "", 10) + "元\r\n\n";
        }
        return contentText;
    }


    /**
     * Set when a time range changes and cleared after the next appended page has set a new
     * adapter.
     */
    private boolean booleanFirst = true;
    /**
     * Cleared by a detail tap and set again 2000 ms later by a background thread.
     */
    private boolean booleanFirstClickListView = true;
    /**
     * Raw list of rows. This same instance is passed to every new OrderPayAdapter, and appended
     * pages are added to it before notifyDataSetChanged.
     */
    private ArrayList orderList = new ArrayList();
    private ArrayList pageList = new ArrayList();
    /**
     * An int field, so it is 0 until onResume reads the role 0 selection. getData copies it into
     * storeId.
     */
    private int storeIdSelect;

    public void loadingShow() {
        // LoadingUtil drives the spinner image, and the overlay container is made visible.
        LoadingUtil.loadingShow(context, loadingImageView);
        ltLoadRefresh.setVisibility(View.VISIBLE);
    }

    public void loadingHide() {
        // GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
        ltLoadRefresh.setVisibility(View.GONE);
    }
}
