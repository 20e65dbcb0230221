/*
 * Checks the statement printout and its error toasts against Robolectric's Bluetooth socket. setUp
 * starts the server through Host, logs in as boss01 and waits until the order list has rows. It
 * then opens the RFCOMM socket whose written bytes the tests read back. Each test first stores
 * printer settings in the app's preferences. It then opens the statement dialog from the add popup
 * and presses its OK button. Finally it checks the GBK bytes that reached the socket, or the toast
 * that was shown.
 */
package com.ixderio.haifu.haifu;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.widget.TextView;

import com.ixderio.haifu.haifu.application.main.MainActivity;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The statement printed on the Bluetooth printer, whose socket Robolectric stands in for. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    /**
     * The same address is stored as deviceAddress in the printer settings, so the app's configured
     * printer is the device that setUp opened a socket to.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private MainActivity main;
    private BluetoothSocket printer;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        main = Host.loginAs("boss01").get();
        Host.waitFor(() -> !OrderListTest.rows(main).isEmpty());
        printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /**
     * commit writes the four preferences synchronously, so the app reads them on the next click. A
     * printCount of 2 is why the print test expects two copies.
     */
    private void printerSettings(String address, boolean on) {
        MyInfoUtils.getInstance(main).getEditor().putString("deviceAddress", address).putInt("printCount", 2)
                .putInt("printDelayTime", 0).putBoolean("isPrinterOpenCurrent", on).commit();
    }

    /** Opens the statement's dialog from the add popup. */
    private Dialog openStatement() throws InterruptedException {
        // The dialog that was already showing is kept so the wait below ends only on a new one.
        // Without it, a dialog left from an earlier step would satisfy the wait at once.
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.iw_addview).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_print).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The wait gives the app time to react. The assert then fails with the latest toast text if
     * the expected one never came.
     */
    private void printExpecting(String toast) throws InterruptedException {
        openStatement().findViewById(R.id.bn_ok).performClick();
        Host.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void statementGoesToThePrinterPrintCountTimes() throws Exception {
        printerSettings(ADDRESS, true);
        Dialog dialog = openStatement();
        assertEquals("流水金额: 238.4元", text(dialog, R.id.tw_amount));
        assertEquals("流水笔数: 11笔", text(dialog, R.id.tw_number));
        assertEquals("2026-12-12 09:00:00 至 2026-12-14 18:00:00", text(dialog, R.id.tw_time));
        dialog.findViewById(R.id.bn_ok).performClick();

        // The sink yields the bytes that were written to the socket's output stream, in order.
        InputStream sink = shadowOf(printer).getOutputStreamSink();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + 10000;
        // The bytes so far are decoded as GBK on each turn. The loop stops when 流水金额 appears
        // twice, or after 10 seconds. For example, "a流水金额b流水金额c" splits into 3 pieces, one more
        // than the two copies. A trailing match gives no empty last piece, so it is not counted
        // until more bytes follow.
        while (new String(received.toByteArray(), "GBK").split("流水金额").length < 3 && System.currentTimeMillis() < deadline) {
            // The inner loop drains whatever is available, then the outer loop waits for the next
            // chunk.
            Host.waitFor(() -> availableIn(sink));
            while (availableIn(sink)) {
                received.write(sink.read());
            }
        }
        String receipt = new String(received.toByteArray(), "GBK");
        // The merchant name is printed once per copy, so 3 pieces mean two copies. The whole
        // receipt is the failure message.
        assertEquals(receipt, 3, receipt.split("一号商户").length);
        // The label widths use full-width and ASCII spaces exactly as printed, so these lines must
        // match byte for byte after decoding.
        for (String line : new String[]{"起始时间  2026-12-12 09:00:00", "微　　信  25.5元", "支 付 宝  42.0元",
                "支 付 宝         4笔    117.5元", "微　　信         5笔     83.4元", "含　　退         2笔     37.5元",
                "流水笔数        11笔", "流水金额     238.4元"}) {
            assertTrue(line, receipt.contains(line));
        }
    }

    /**
     * The IOException is turned into false so the check can be used inside waitFor's lambda, which
     * cannot throw checked exceptions.
     */
    private static boolean availableIn(InputStream sink) {
        try {
            return sink.available() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void eachPrintingFaultGivesItsToast() throws Exception {
        printExpecting("请到打印机界面设置打印机");
        printerSettings(ADDRESS, false);
        printExpecting("打印开关未打开，请打开打印机");
        printerSettings(ADDRESS, true);
        // The socket stays closed for the empty-data step too, which is still expected to fail on
        // the data before any connection.
        printer.close();
        printExpecting("连接打印机失败，请检查打印机！");
        OrderListTest.chooseTime(main, 1, 0, 2, 0, R.id.bn_sure);
        printExpecting("数据为空");
        // None of the four faults wrote a byte to the printer.
        assertEquals(0, shadowOf(printer).getOutputStreamSink().available());
    }
}
