/*
 * Shows QR codes for up to two accounts and lets the user save one as a JPEG. onCreate hides the
 * seasonal snow layout outside December and January and recolors the header and buttons for the
 * dark theme. It also reveals an account button for each of MainActivity.ls0_flag and ls1_flag
 * that equals 1. Tapping an account button runs make_qr, which joins two columns of a
 * MainActivity.lsarraydata row, draws them through encodeAsBitmap into the image view and then
 * shows the save button. The save button reads the bitmap back from that view and writes it
 * through saveReceivedImage into the app's external files directory.
 */
package com.solrarix.solncelk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.Map;

public class QRSber extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrsber);

        Calendar myCalendar = Calendar.getInstance();  // Получаем системную дату
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12; in March, for example, myMonth
        // is 3 and the snow layout is hidden.
        int myMonth = myCalendar.get(Calendar.MONTH) + 1;
        if (myMonth != 12 && myMonth != 1) {
            //Скрываем анимацию
            LinearLayout layoutToAnimate = findViewById(R.id.layout_snow111);
            layoutToAnimate.setVisibility(View.GONE);
        }

        // Either flag equal to 1 turns on dark styling; FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set
        // and translucent status cleared so that setStatusBarColor takes effect.
        if (MainActivity.dark == 1 || MainActivity.darkday == 1) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTabLSdark));
            RelativeLayout header = findViewById(R.id.heade4566r3455455456757675);
            header.setBackground(getResources().getDrawable(R.drawable.fon_556));
            TextView btnExit = findViewById(R.id.payvbalpay456775645660);
            btnExit.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
            btnExit.setTextColor(Color.parseColor("#ffffff"));
            TextView btnAccount0 = findViewById(R.id.qrsberpayvbalpay0);
            btnAccount0.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
            btnAccount0.setTextColor(Color.parseColor("#ffffff"));
            TextView btnAccount1 = findViewById(R.id.qrsberpayvbalpay1);
            btnAccount1.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
            btnAccount1.setTextColor(Color.parseColor("#ffffff"));
            TextView btnSave = findViewById(R.id.qrsbersave);
            btnSave.setBackground(getResources().getDrawable(R.drawable.cell_shape3_black));
            btnSave.setTextColor(Color.parseColor("#ffffff"));

        }

        if (MainActivity.ls0_flag == 1) {
            // Looking up "qrsberpayvbalpay" + 0 by name yields the same view as
            // R.id.qrsberpayvbalpay0; the button is made visible and clickable only when ls0_flag
            // is 1.
            int resID11 = getResources().getIdentifier("qrsberpayvbalpay" + 0, "id", getPackageName());
            TextView pay_link11 = findViewById(resID11);
            pay_link11.setVisibility(View.VISIBLE);
            pay_link11.setText("QR код для л/с " + MainActivity.ls0_acc, TextView.BufferType.EDITABLE);
            pay_link11.setOnClickListener(Listener_make_pay0);
            Animation myAnimation11 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_translate);
            pay_link11.startAnimation(myAnimation11);
        }
        if (MainActivity.ls1_flag == 1) {
            int resID22 = getResources().getIdentifier("qrsberpayvbalpay" + 1, "id", getPackageName());
            TextView pay_link12 = findViewById(resID22);
            pay_link12.setVisibility(View.VISIBLE);
            pay_link12.setText("QR код для л/с " + MainActivity.ls1_acc, TextView.BufferType.EDITABLE);
            pay_link12.setOnClickListener(Listener_make_pay1);
            Animation myAnimation12 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_translate_3);
            pay_link12.startAnimation(myAnimation12);
        }
        // The exit and save buttons get their handlers whatever the flags are; the listener fields
        // are already assigned because field initializers run before onCreate.
        TextView textView23 = findViewById(getResources().getIdentifier("payvbalpay456775645660", "id", getPackageName()));
        textView23.setOnClickListener(Listener_cancel);

        TextView textView33 = findViewById(getResources().getIdentifier("qrsbersave", "id", getPackageName()));
        textView33.setOnClickListener(Listener_save);
    }

    /**
     * qr_number 0 or 1 maps to lsarraydata row 1 or 2, so row 0 is never read here; column 8 and
     * then column 1 are concatenated as the QR payload. A WriterException is printed and leaves
     * bitmap null, which is passed on to the image view.
     */
    public void make_qr(int qr_number) {
        Bitmap bitmap = null;
        try {
            bitmap = encodeAsBitmap(MainActivity.lsarraydata[qr_number + 1][8] + MainActivity.lsarraydata[qr_number + 1][1], BarcodeFormat.QR_CODE, 200, 200);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        ((ImageView) findViewById(R.id.qrsber_image)).setImageBitmap(bitmap);
        TextView textViewtw = findViewById(R.id.qrsbersave);
        textViewtw.setVisibility(View.VISIBLE);
    }

    /**
     * Static, so the empty string assigned in saveReceivedImage persists for every later call in
     * the same process.
     */
    private static String FILE_NAME = "document.txt";

    private File getExternalPath() {
        return new File(getExternalFilesDir(null), FILE_NAME);
    }


    private void saveReceivedImage(Bitmap qrCodeBitmap, String imageName) {

        FileOutputStream imageOutStream = null;
        try {

            // With FILE_NAME empty, getExternalPath resolves to the external files directory
            // itself, so qrcode.jpeg is written directly inside it and replaced on each save.
            FILE_NAME = "";
            File document = getExternalPath();
            String mPath =document.getPath();
            File file = new File(mPath, "qrcode.jpeg");
            imageOutStream = new FileOutputStream(file);
            // Quality 100 is the highest JPEG quality setting.
            qrCodeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageOutStream);
            imageOutStream.close();
            Toast toast = Toast.makeText(this,
                    "Рекомендуем сделать скриншот! Так удобнее! Файл сохранен в Память устройства/Android/data/com.solncetelekom.solncelk/files",
                    Toast.LENGTH_LONG);
            toast.show();
        } catch (FileNotFoundException e) {
            Log.e("ContentValues", "Saving received message failed with", e);
        } catch (IOException e) {
            Log.e("ContentValues", "Saving received message failed with", e);
        }
    }

    public View.OnClickListener Listener_save = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The drawable here is the BitmapDrawable that make_qr set, so its bitmap is the most
            // recently generated QR code.
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) findViewById(R.id.qrsber_image)).getDrawable()).getBitmap();
            saveReceivedImage(bitmap, "qr_sber");
        }
    };


    public void exit(View v) {
        finish();
    }

    /**
     * Returns UTF-8 as soon as any character lies above 0xFF, for example Cyrillic letters from
     * U+0410 on; otherwise returns null, so no charset hint is passed and the writer uses its own
     * default.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Returns null for null contents or when the writer rejects its arguments with
     * IllegalArgumentException; a WriterException is left to the caller.
     */
    private static Bitmap encodeAsBitmap(String contents,
                                         BarcodeFormat format,
                                         int desiredWidth,
                                         int desiredHeight) throws WriterException {
        if (contents == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = null;
        try {
            result = writer.encode(contents, format, desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        // The bitmap size is taken from the matrix the writer produced rather than from the
        // requested 200 by 200.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row: with width 200, module (5, 2) lands at index 2 * 200 +
            // 5 = 405; set modules become black and the rest white.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        // RGB_565 has no alpha channel, which is enough for pure black and white pixels.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }


    /**
     * This listener and the next differ only in the account index passed to make_qr, which selects
     * lsarraydata row 1 or 2.
     */
    public View.OnClickListener Listener_make_pay0 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            make_qr(0);
        }
    };

    public View.OnClickListener Listener_make_pay1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            make_qr(1);
        }
    };
    /**
     * Closes the screen by delegating to exit, which calls finish.
     */
    public View.OnClickListener Listener_cancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exit(v);
        }
    };
}
