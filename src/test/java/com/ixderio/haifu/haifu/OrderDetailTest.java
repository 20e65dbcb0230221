/*
 * Robolectric tests that an order's detail opens from its list row and from a QR code shown to
 * BackScanActivity's camera. Rows are found through the list adapter and clicked directly. The
 * scan test feeds synthetic NV21 frames into the shadow camera and calls surfaceCreated itself.
 */
package com.ixderio.haifu.haifu;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixderio.haifu.haifu.application.login.LoginActivity;
import com.ixderio.haifu.haifu.application.main.MainActivity;
import com.ixderio.haifu.haifu.application.order.OrderDetailActivity;
import com.ixderio.haifu.haifu.base.component.http.bean.OrderPaySum;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;
import com.ixderio.haifu.haifu.base.component.zbar.BackScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An order's detail from its row, and from its scanned code. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    /** Taps the list row that shows text (a day or an order number). */
    private static void tapRow(MainActivity main, String text) {
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.lw_orderlist)).getRefreshableView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Day headers match on time and orders on orderNumber, the same mapping
            // OrderListTest.rows uses.
            if (item instanceof OrderPaySum && Arrays.asList(((OrderPaySum) item).time, ((OrderPaySum) item).orderNumber).contains(text)) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return;
            }
        }
        // Fails loudly, instead of clicking nothing, when the text is not among the loaded rows.
        throw new AssertionError("no row " + text);
    }

    private static String shownText(android.app.Activity activity) {
        // Detail pages are expected to render their text as the first child of the content view.
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void tappingAnOrderRowOpensItsDetail() throws Exception {
        MainActivity main = Host.loginAs("shop01").get();
        Host.waitFor(() -> !OrderListTest.rows(main).isEmpty());
        tapRow(main, "2026-12-14");
        shadowOf(getMainLooper()).idle();
        // A day header row opens nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        tapRow(main, "202612140006");
        Intent detail = Host.nextStarted();
        assertEquals("202612140006", detail.getStringExtra("orderNumber"));
        String shown = shownText(Host.start(OrderDetailActivity.class, detail));
        // Number, amount, status, pay channel, time and store must all appear in the rendered
        // text.
        for (String field : new String[]{"202612140006", "42.0元", "支付成功", "支付宝", "2026-12-14 18:00:00", "东门店"}) {
            assertTrue(shown, shown.contains(field));
        }
    }

    @Test
    public void missingRoleSendsBackToLogin() throws Exception {
        Host.loginAs("shop01");
        // With role gone after login, a fresh main page still lists orders, but tapping one
        // returns to login with the session toast and finishes main.
        MyInfoUtils.getInstance(RuntimeEnvironment.getApplication()).getEditor().remove("role").commit();
        MainActivity main = Host.start(MainActivity.class, null);
        Host.waitFor(() -> !OrderListTest.rows(main).isEmpty());
        tapRow(main, "202612140006");
        assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertEquals("登陆过期，请重新登陆", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    /** A camera preview frame (NV21) showing the QR code of text, or nothing. */
    private static byte[] frame(String text, Camera.Size size) throws Exception {
        // NV21 holds width*height luma bytes plus half as many chroma bytes: a 640 x 480 preview
        // gives 460,800 bytes, 307,200 of them luma.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 255 makes every pixel white; the decoder reads only the luma plane, so the chroma value
        // does not matter.
        Arrays.fill(frame, (byte) 255);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    if (code.get(x, y)) {
                        // Dark modules become black luma at the same x and y, since the code is
                        // drawn at the full preview size.
                        frame[y * size.width + x] = 0;
                    }
                }
            }
        }
        return frame;
    }

    @Test
    public void scanningAnOrdersCodeOpensItsDetail() throws Exception {
        MainActivity main = Host.loginAs("clerk01").get();
        Host.waitFor(() -> !OrderListTest.rows(main).isEmpty());
        main.findViewById(R.id.iw_addview).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_query_order).performClick();
        Intent scanIntent = Host.nextStarted();
        // Granted before start, so onCreate does not ask for permission and surfaceCreated can
        // open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BackScanActivity scan = Host.start(BackScanActivity.class, scanIntent);
        SurfaceView preview = (SurfaceView) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        // The fake holder never creates a surface itself, so each callback is invoked by hand to
        // start the preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // Read by reflection because BackScanActivity keeps the opened camera in a private field.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        // invokePreviewCallback calls onPreviewFrame directly; a blank frame decodes to nothing
        // and starts no activity.
        shadowOf(camera).invokePreviewCallback(frame(null, size));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(camera).invokePreviewCallback(frame("202612140001", size));
        // This order's lookup is answered with a message, so the screen stays open and scanning
        // resumes.
        Host.waitFor(() -> "订单不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());

        // Decodes again only because the message branch set scanning back to true; this order's
        // lookup opens the detail page.
        shadowOf(camera).invokePreviewCallback(frame("202612140002", size));
        Intent detail = Host.nextStarted();
        assertEquals("202612140002", detail.getStringExtra("orderNumber"));
        assertTrue(scan.isFinishing());
        assertTrue(shownText(Host.start(OrderDetailActivity.class, detail)).contains("西门店"));
    }
}
