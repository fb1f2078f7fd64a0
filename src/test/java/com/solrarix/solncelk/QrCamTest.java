package com.solrarix.solncelk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.util.VLCVideoLayout;

/** QRSber (bank QR of an account) and CamView (camera stream), run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class QrCamTest {

    @Test
    public void qrOfSecondAccountDecodesAndIsSaved() throws Exception {
        MainActivity main = AppRun.login("ivanov", "secret1");
        main.findViewById(R.id.main_qr).performClick();
        QRSber qr = AppRun.follow(main, QRSber.class);
        assertEquals(View.VISIBLE, qr.findViewById(R.id.qrsberpayvbalpay0).getVisibility());
        assertEquals(View.VISIBLE, qr.findViewById(R.id.qrsberpayvbalpay1).getVisibility());

        qr.findViewById(R.id.qrsberpayvbalpay1).performClick();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrsber_image)).getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
        assertEquals(MainActivity.lsarraydata[2][8] + "70002", text);

        File saved = new File(qr.getExternalFilesDir(null), "qrcode.jpeg");
        saved.delete();
        qr.findViewById(R.id.qrsbersave).performClick();
        assertTrue(saved.length() > 0);
        try (FileInputStream in = new FileInputStream(saved)) {
            assertEquals(0xFF, in.read());     // JPEG starts with the SOI marker FF D8
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void qrOfOneAccountShowsOnlyTheFirstButton() {
        MainActivity main = AppRun.login("petrov", "secret2");
        main.findViewById(R.id.main_qr).performClick();
        QRSber qr = AppRun.follow(main, QRSber.class);
        assertEquals(View.VISIBLE, qr.findViewById(R.id.qrsberpayvbalpay0).getVisibility());
        assertEquals(View.GONE, qr.findViewById(R.id.qrsberpayvbalpay1).getVisibility());
    }

    /** v2, when given, has the credentials put in; otherwise the address is built from v1. Leaving releases the player. */
    @Test
    public void cameraPlaysTheAddressFromV2OrElseV1() {
        MainActivity main = AppRun.login("ivanov", "secret1");
        assertEquals("rtsp://admin:CAMERA_PASSWORD@cam2.isp.example:554/live", played(open(main, "2")));
        ActivityController<CamView> cam = open(main, "1");
        assertEquals("rtsp://admin:CAMERA_PASSWORD@cam1.isp.example:554/Streaming/Channels/101"
                + "?transportmode=unicast&profile=Profile_1", played(cam));
        cam.get().findViewById(R.id.camview_exit).performClick();
        assertTrue(cam.get().isFinishing());
        cam.pause().stop().destroy();
        assertFalse(((VLCVideoLayout) cam.get().findViewById(R.id.videoLayout)).player.isPlaying());
    }

    @Test
    public void unknownCameraShowsUnavailableAndPlaysNothing() {
        MainActivity main = AppRun.login("ivanov", "secret1");
        CamView cam = open(main, "9").get();
        AppRun.waitUntil(() -> "Недоступно".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((VLCVideoLayout) cam.findViewById(R.id.videoLayout)).player);
    }

    private static ActivityController<CamView> open(MainActivity main, String camno) {
        ((EditText) main.findViewById(R.id.main_camno)).setText(camno);
        main.findViewById(R.id.main_cam).performClick();
        return AppRun.start(main, CamView.class);
    }

    private static String played(ActivityController<CamView> cam) {
        VLCVideoLayout layout = cam.get().findViewById(R.id.videoLayout);
        AppRun.waitUntil(() -> layout.player != null && layout.player.isPlaying());
        return layout.player.getMedia().getUri().toString();
    }
}
