/*
 * Robolectric tests of MainActivity's order list: paging and both refresh gestures, the failure
 * and empty panels, status and time filters, search, and store choice for merchant and clerk
 * accounts. Rows are compared as text lists built by rows(). Pull callbacks and the swipe listener
 * are fetched by reflection and called directly instead of simulating gestures.
 */
package com.ixderio.haifu.haifu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixderio.haifu.haifu.application.main.MainActivity;
import com.ixderio.haifu.haifu.application.store.SelectStoreActivity;
import com.ixderio.haifu.haifu.base.component.http.bean.OrderPaySum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The order list, its refresh and paging, filters, search and store choice. */
@RunWith(RobolectricTestRunner.class)
public class OrderListTest {

    /**
     * Ten orders under two day headers; a header comes before the first order of each day.
     */
    static final List<String> PAGE_ONE = Arrays.asList("2026-12-14", "202612140006", "202612140005", "202612140004",
            "202612140003", "202612140002", "202612140001", "2026-12-13", "202612130005", "202612130004", "202612130003",
            "202612130002");
    /**
     * The next page's first order belongs to the day already on screen, so no header repeats
     * before it; a header appears only for a new day.
     */
    static final List<String> PAGE_TWO = Arrays.asList("202612130001", "2026-12-12", "202612120002", "202612120001");
    /**
     * Orders of the second store only, as a clerk sees them and as a merchant sees them after
     * choosing that store.
     */
    static final List<String> STORE_TWO = Arrays.asList("2026-12-14", "202612140005", "202612140002", "2026-12-13",
            "202612130004", "202612130002");

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    /** The list's rows: a day header as its day, an order as its number. */
    static List<String> rows(MainActivity main) {
        ListAdapter adapter = ((PullToRefreshListView) main.findViewById(R.id.lw_orderlist)).getRefreshableView().getAdapter();
        List<String> rows = new ArrayList<>();
        // The adapter may still be null before the first load, which yields an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof OrderPaySum) {
                OrderPaySum row = (OrderPaySum) adapter.getItem(i);
                // A day header has time set; an order row has it null and is named by its number.
                rows.add(row.time != null ? row.time : row.orderNumber);
            }
        }
        return rows;
    }

    static void expectRows(MainActivity main, List<String> expected) throws InterruptedException {
        Host.waitFor(() -> rows(main).equals(expected));
        // Waits first, then asserts, so a timeout reports both lists.
        assertEquals(expected, rows(main));
    }

    private static List<String> join(List<String> first, List<String> second) {
        List<String> all = new ArrayList<>(first);
        all.addAll(second);
        return all;
    }

    private static PullToRefreshBase.OnRefreshListener2<ListView> pullListener(MainActivity main) {
        // The listener sits in a private field of the pull-to-refresh view; calling it directly
        // replaces a real pull gesture.
        return ReflectionHelpers.getField(main.findViewById(R.id.lw_orderlist), "mOnRefreshListener2");
    }

    @Test
    public void pagesAppendAndRefreshGoesBackToPageOne() throws Exception {
        MainActivity main = Host.loginAs("boss01").get();
        PullToRefreshListView list = main.findViewById(R.id.lw_orderlist);
        expectRows(main, PAGE_ONE);
        // A failing list request shows the failure toast and must not advance the page, as the
        // next pull still yields page two.
        StandInServer.FAULTS.put("/order/app/list", 500);
        pullListener(main).onPullUpToRefresh(list);
        Host.waitFor(() -> "加载失败,请查看是否联网".equals(ShadowToast.getTextOfLatestToast()));
        StandInServer.FAULTS.clear();
        pullListener(main).onPullUpToRefresh(list);
        expectRows(main, join(PAGE_ONE, PAGE_TWO));
        pullListener(main).onPullUpToRefresh(list);
        // A third pull finds no more data and says so in a toast.
        Host.waitFor(() -> "暂无更多数据".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("暂无更多数据", ShadowToast.getTextOfLatestToast());
        // Pulling down drops the appended page and reloads page one; the swipe layout's listener
        // below does the same.
        pullListener(main).onPullDownToRefresh(list);
        expectRows(main, PAGE_ONE);
        pullListener(main).onPullUpToRefresh(list);
        expectRows(main, join(PAGE_ONE, PAGE_TWO));
        SwipeRefreshLayout.OnRefreshListener swipe = ReflectionHelpers.getField(main.findViewById(R.id.st_refreshLayout), "mListener");
        swipe.onRefresh();
        expectRows(main, PAGE_ONE);
    }

    @Test
    public void loadFailureAndEmptyResultShowThePanel() throws Exception {
        MainActivity main = Host.loginAs("boss01").get();
        expectRows(main, PAGE_ONE);
        TextView loadFail = main.findViewById(R.id.tv_loadfail);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Without a network the pull fails and the failure panel is shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pullListener(main).onPullUpToRefresh(main.findViewById(R.id.lw_orderlist));
        Host.waitFor(() -> "加载失败".contentEquals(loadFail.getText()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.lt_loadfail).getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Tapping the panel's text with the network back reloads page one and shows the list
        // again.
        loadFail.performClick();
        Host.waitFor(() -> main.findViewById(R.id.lw_orderlist).getVisibility() == View.VISIBLE);
        expectRows(main, PAGE_ONE);

        main.findViewById(R.id.iw_searchview).performClick();
        EditText search = main.findViewById(R.id.tw_search_input_click);
        // A number with no orders gives an empty result, shown in the same panel with the no-data
        // text.
        search.setText("000000000000");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.waitFor(() -> "暂无数据".contentEquals(loadFail.getText()));
        assertEquals("暂无数据", loadFail.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lt_loadfail).getVisibility());
    }

    @Test
    public void statusChoiceReloadsWithIt() throws Exception {
        MainActivity main = Host.loginAs("boss01").get();
        expectRows(main, PAGE_ONE);
        main.findViewById(R.id.tw_order_status).performClick();
        ListView statuses = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lw_order_status);
        // The fifth status entry filters to refunds; each day then keeps only its refunded order.
        statuses.performItemClick(statuses.getAdapter().getView(4, null, statuses), 4, 4);
        expectRows(main, Arrays.asList("2026-12-14", "202612140004", "2026-12-13", "202612130004"));
        assertEquals("退款", ((TextView) main.findViewById(R.id.tw_order_status)).getText().toString());
    }

    /**
     * Months count from 0, so 11 is the last month of the year; button picks which dialog action
     * is tapped.
     */
    static void chooseTime(MainActivity main, int startDay, int startHour, int endDay, int endHour, int button) {
        main.findViewById(R.id.spinnertime).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.dp_start)).updateDate(2026, 11, startDay);
        ((NumberPicker) dialog.findViewById(R.id.np_start_hour)).setValue(startHour);
        ((DatePicker) dialog.findViewById(R.id.dp_end)).updateDate(2026, 11, endDay);
        ((NumberPicker) dialog.findViewById(R.id.np_end_hour)).setValue(endHour);
        dialog.findViewById(button).performClick();
    }

    @Test
    public void timeRangeReloadsWithItAndCancelClearsIt() throws Exception {
        MainActivity main = Host.loginAs("boss01").get();
        expectRows(main, PAGE_ONE);
        chooseTime(main, 13, 0, 13, 23, R.id.bn_sure);
        expectRows(main, Arrays.asList("2026-12-13", "202612130005", "202612130004", "202612130003", "202612130002", "202612130001"));
        // A start after the end is refused with a toast.
        chooseTime(main, 14, 0, 13, 23, R.id.bn_sure);
        assertEquals("开始时间应该小于结束时间", ShadowToast.getTextOfLatestToast());
        // Cancel clears the time filter: page one returns and the label shows its default text.
        chooseTime(main, 14, 0, 14, 0, R.id.bn_cancel);
        expectRows(main, PAGE_ONE);
        TextView time = main.findViewById(R.id.spinnertime);
        assertEquals("选择时间", time.getText().toString());
        main.findViewById(R.id.spinnertime).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bn_seven_day).performClick();
        // The label holds start and end on two lines; seven days is 604,800 s, exact because both
        // ends come from the same clock reading.
        String[] range = time.getText().toString().split("\n");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals(7 * 24 * 3600, (format.parse(range[1]).getTime() - format.parse(range[0]).getTime()) / 1000);
    }

    @Test
    public void enterSearchesAndAnEmptyEntryClosesTheBar() throws Exception {
        MainActivity main = Host.loginAs("boss01").get();
        expectRows(main, PAGE_ONE);
        pullListener(main).onPullUpToRefresh(main.findViewById(R.id.lw_orderlist));
        // Loads two pages first, so the later reset proves that an empty search reloads only page
        // one.
        expectRows(main, join(PAGE_ONE, PAGE_TWO));
        main.findViewById(R.id.iw_searchview).performClick();
        EditText search = main.findViewById(R.id.tw_search_input_click);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lt_search_input_click).getVisibility());
        search.setText("202612140002");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // A matching number shows just its day header and that order.
        expectRows(main, Arrays.asList("2026-12-14", "202612140002"));
        search.setText("");
        // Enter on an empty field ends the search and hides the bar.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        expectRows(main, PAGE_ONE);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.lt_search_input_click).getVisibility());
    }

    @Test
    public void merchantChoosesAStore() throws Exception {
        ActivityController<MainActivity> controller = Host.loginAs("boss01");
        MainActivity main = controller.get();
        expectRows(main, PAGE_ONE);
        main.findViewById(R.id.tv_storename).performClick();
        SelectStoreActivity select = Host.start(SelectStoreActivity.class, Host.nextStarted());
        ListView stores = (ListView) ((android.view.ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
        // The wait covers the store list's reply; position 2 is the store the test picks.
        Host.waitFor(() -> stores.getAdapter().getCount() == 3);
        assertEquals("西门店", stores.getAdapter().getItem(2));
        stores.performItemClick(null, 2, 2);
        assertTrue(select.isFinishing());
        // The choice takes effect when main comes back, so pausing and resuming it makes it reload
        // for that store.
        controller.pause().resume();
        expectRows(main, STORE_TWO);
        assertEquals("西门店", ((TextView) main.findViewById(R.id.tv_storename)).getText().toString());
    }

    @Test
    public void clerkSeesTheirOwnStore() throws Exception {
        MainActivity main = Host.loginAs("clerk01").get();
        expectRows(main, STORE_TWO);
        TextView storeName = main.findViewById(R.id.tv_storename);
        assertEquals("西门店", storeName.getText().toString());
        // Index 2 is the right-hand drawable; a clerk's store name has none, and tapping it opens
        // nothing.
        assertNull(storeName.getCompoundDrawables()[2]);
        storeName.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
