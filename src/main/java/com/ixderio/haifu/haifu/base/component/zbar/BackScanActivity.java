/*
 * Camera screen that decodes codes from preview frames with ZXing and looks up the order they
 * carry. The preview starts only once the surface exists and camera permission is held, from
 * whichever of surfaceCreated or the permission result comes last, and it stops when the surface
 * goes away. Frames are decoded until one yields text. Scanning then pauses and the lookup runs
 * with the role's path and the saved token. The handler either opens the detail page and finishes,
 * or shows a message and resumes scanning.
 */
package com.ixderio.haifu.haifu.base.component.zbar;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ixderio.haifu.haifu.application.MyApplication;
import com.ixderio.haifu.haifu.application.order.OrderDetailActivity;
import com.ixderio.haifu.haifu.application.order.OrderDetailServices;
import com.ixderio.haifu.haifu.base.component.utils.ConstraintUtils;
import com.ixderio.haifu.haifu.base.component.utils.InternetUtils;
import com.ixderio.haifu.haifu.base.component.utils.LogoutUtils;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;

/**
 * 扫码查询订单: reads a code from the camera preview and opens the order whose number it holds.
 */
public class BackScanActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private MultiFormatReader reader = new MultiFormatReader();
    // false while a read code is being looked up
    private boolean scanning = true;
    /**
     * Set from the decoded frame and read later by the handler when it opens the detail page.
     */
    private String orderNumber;

    /**
     * Created during construction on the main thread, so its messages run there; it is handed to
     * the lookup and to LogoutUtils.logout.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Opens the detail page for the stored number and finishes, so going back does not
                // return to the scanner.
                case 1:
                    Intent intent = new Intent(BackScanActivity.this, OrderDetailActivity.class);
                    intent.putExtra("orderNumber", orderNumber);
                    startActivity(intent);
                    finish();
                    break;
                case 1111:
                    LogoutUtils.logout(BackScanActivity.this, handler);
                    break;
                case 1001:
                    LogoutUtils.logoutClearContent(BackScanActivity.this);
                    break;
                case 1000:
                case 1003:
                    // These branches set scanning back to true so that later frames are decoded
                    // again; without it the screen would stay idle after one failed lookup.
                    ConstraintUtils.showMessageCenter(BackScanActivity.this, (String) msg.obj);
                    scanning = true;
                    break;
                case 1002:
                    ConstraintUtils.showMessageCenter(BackScanActivity.this, "操作失败");
                    scanning = true;
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    private boolean hasCameraPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked; the permission is read again, and the surface must
        // already exist.
        if (hasCameraPermission() && surfaceHolder != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (hasCameraPermission()) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            // Camera.open runs on the main thread, so preview callbacks arrive there too and share
            // scanning and orderNumber with the handler without locking.
            camera = Camera.open();
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            ConstraintUtils.showMessageCenter(this, "无法打开相机");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (camera != null) {
            // The callback is cleared before release so that no frame reaches a released camera;
            // nulling camera makes a second call a no-op.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Decodes each preview frame (NV21, whose first width * height bytes are the luminance) until
     * one holds a code, then looks that order up on the detail URL of the user's role.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!scanning) {
            return;
        }
        // Whole-frame crop, not mirrored; PlanarYUVLuminanceSource reads only the luminance plane
        // of the frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            orderNumber = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
        } catch (NotFoundException e) {
            // A frame with no readable code is dropped, and the next frame tries again.
            return;
        }
        // Cleared before the request so that frames arriving meanwhile are ignored instead of
        // starting a second lookup.
        scanning = false;
        SharedPreferences sharedPreferences = MyInfoUtils.getInstance(this).getMySharedPreferences();
        int role = sharedPreferences.getInt("role", -1);
        String url;
        // Roles 0 and 1 get their own paths; any other value, including -1 when role is missing,
        // uses the clerk path.
        if (role == 0) {
            url = InternetUtils.getBaseUrl() + "/order/app/info";
        } else if (role == 1) {
            url = InternetUtils.getBaseUrl() + "/order/app/store-info";
        } else {
            url = InternetUtils.getBaseUrl() + "/order/app/clerk-info";
        }
        // When no token is saved, the literal text "null" is sent.
        new OrderDetailServices(this).getOrderDetail(url, orderNumber, sharedPreferences.getString("token", "null"), handler);
    }
}
