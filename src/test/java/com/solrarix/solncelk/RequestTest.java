/*
 * Drives a logged-in MainActivity's request form and attaches files through the Picked provider.
 * It then follows to Zayavka_sender and checks its three send buttons: the server route with its
 * e-mail and code dialogs, the letter offered to a mail app, and the letter copied to the
 * clipboard. setUp registers Picked and writes its three files into the cache folder before each
 * test. The tests chain open, answer and mail in that order. Dialogs are always found as the
 * latest one shown, so each step reads the dialog that the step before it opened.
 */
package com.solrarix.solncelk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity's request form and Zayavka_sender's routes, against the provider's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    /**
     * All three use the authority "picked" that setUp registers, and file maps each last path
     * segment to a file of that name in the cache folder.
     */
    static final Uri PHOTO = Uri.parse("content://picked/photo.png"), SCAN = Uri.parse("content://picked/scan.pdf"),
            BILL = Uri.parse("content://picked/bill.pdf");
    /**
     * The app's expected letter subject and body for ivanov's login. BODY holds the text
     * "Перезвоните мне" and the passport number that open types, so it fits only tests that pass
     * that text.
     */
    static final String SUBJECT = "1001 70001 70002 ivanov", BODY = "\n\n Перезвоните мне\n\n Паспортные данные: 4510 123456";

    /** A document picker's provider, with no data column: photo.png (a real PNG), scan.pdf and bill.pdf, in the cache folder. */
    public static class Picked extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return u.getPath().endsWith(".png") ? "image/png" : "application/pdf"; }
        /**
         * Any projection gets the same single row: the last path segment as the name, and the
         * cache file's length as the size, which is 0 if setUp has not written the file.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[] {u.getLastPathSegment(), file(u).length()});
            return c;
        }
        /**
         * Opens a read-only descriptor on the cache file, throwing FileNotFoundException when the
         * file is missing.
         */
        public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Writes are ignored: nothing is inserted, deleted or updated.
         */
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static File file(Uri u) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), u.getLastPathSegment());
    }

    @Before
    public void setUp() throws IOException {
        // The image slot counters are static, so they are zeroed before each test.
        MainActivity.imageuri_v = MainActivity.imageuri_v2 = MainActivity.imageuri_v3 = 0;
        MainActivity.imageuri_v4 = MainActivity.imageuri_v5 = MainActivity.imageuri_v6 = 0;
        Robolectric.setupContentProvider(Picked.class, "picked");
        try (OutputStream out = new FileOutputStream(file(PHOTO))) {
            // An 8 by 8 bitmap compressed into a real PNG, so the image attachment holds valid PNG
            // data.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Each PDF text is 13 bytes long, the length the server test waits for after the upload.
        Files.writeString(file(SCAN).toPath(), "%PDF-1.4 scan");
        Files.writeString(file(BILL).toPath(), "%PDF-1.4 bill");
    }

    /** Logs in, fills the form, attaches the files through the picker, sends: the Zayavka_sender opened. */
    static Zayavka_sender open(String text, Uri... files) {
        MainActivity main = AppRun.login("ivanov", "secret1");
        ((EditText) main.findViewById(R.id.main_request_text)).setText(text);
        ((EditText) main.findViewById(R.id.main_passport)).setText("4510 123456");
        // Each pass clicks attach, takes the started chooser intent and returns the picked URI as
        // its result. The label then counts the files, e.g. "Приложено файлов: 2" after the
        // second.
        int count = 0;
        for (Uri picked : files) {
            main.findViewById(R.id.main_attach).performClick();
            Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
            shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
            assertEquals("Приложено файлов: " + ++count, text(main.findViewById(R.id.main_attached)));
        }
        main.findViewById(R.id.main_request_send).performClick();
        return AppRun.follow(main, Zayavka_sender.class);
    }

    static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    static String shown() {
        return text(ShadowDialog.getLatestDialog().findViewById(R.id.ad_tv));
    }

    /** Types into the e-mail or code dialog and presses its OK. */
    static void answer(Dialog dialog, String value) {
        ((EditText) dialog.findViewById(R.id.editText44444477)).setText(value);
        dialog.findViewById(R.id.usl_pay).performClick();
    }

    /** Answers the e-mail dialog and waits for the code dialog; returns the code mailed. */
    static String mail(Dialog emailDialog, String email) throws IOException {
        answer(emailDialog, email);
        AppRun.waitUntil(() -> shown().contains("Введите код"));
        return Files.readString(AppRun.state("mail/" + email + ".txt").toPath()).trim();
    }

    @Test
    public void serverRouteConfirmsEmailUploadsFilesAndStoresRequest() throws IOException {
        // A random suffix makes the text unique, so the contains check below can only match this
        // run's request.
        String text = "Нет света " + UUID.randomUUID();
        Zayavka_sender sender = open(text, PHOTO, SCAN, BILL);
        sender.findViewById(R.id.zaya_send1).performClick();
        String code = mail(ShadowDialog.getLatestDialog(), "ivanov@mail.example");
        answer(ShadowDialog.getLatestDialog(), code);
        AppRun.waitUntil(() -> shown().startsWith("Заявка отправлена!"));
        assertEquals("привязан e-mail: ivanov@mail.example\n", text(sender.findViewById(R.id.zaya_sender_caption_email)));

        // Request files are named <number>.txt and the highest number is taken as the newest; any
        // other file name would make parseInt throw.
        File newest = Arrays.stream(AppRun.state("requests").listFiles())
                .max(Comparator.comparingInt(f -> Integer.parseInt(f.getName().replace(".txt", "")))).get();
        Map<String, String> request = new HashMap<>();
        for (String line : Files.readAllLines(newest.toPath())) request.put(line.split(":")[0], line.split(": ", 2)[1]);
        assertEquals("ivanov@mail.example", request.get("email"));
        assertEquals(SUBJECT, request.get("tema"));
        assertTrue(request.get("txt").contains(text));
        // the image under its id, each document with its own content as <id>_thumb.pdf
        File image = AppRun.state("uploads/" + request.get("file1")), scan = AppRun.state("uploads/" + request.get("file4")),
                bill = AppRun.state("uploads/" + request.get("file5"));
        // Uploads finish on another thread, so this waits until the image is non-empty and each
        // PDF has its full 13 bytes; the next line then proves each document kept its own content.
        AppRun.waitUntil(() -> image.length() > 0 && scan.length() == 13 && bill.length() == 13);
        assertEquals("%PDF-1.4 scan%PDF-1.4 bill", Files.readString(scan.toPath()) + Files.readString(bill.toPath()));

        // star_coment on the final dialog closes Zayavka_sender.
        ShadowDialog.getLatestDialog().findViewById(R.id.star_coment).performClick();
        assertTrue(sender.isFinishing());
    }

    @Test
    public void serverRouteRejectsEmptyEmailShortCodeAndWrongCode() throws IOException {
        Zayavka_sender sender = open("Заявка");
        sender.findViewById(R.id.zaya_send1).performClick();
        Dialog emailDialog = ShadowDialog.getLatestDialog();
        // An empty e-mail shows a warning while the e-mail dialog stays usable, so the same dialog
        // is answered again below.
        answer(emailDialog, "");
        assertEquals("\nВведите ваш e-mail!", shown());

        String code = mail(emailDialog, "petrov@mail.example");
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        // Four digits are refused before the code is checked at all.
        answer(codeDialog, "1234");
        assertEquals("\nКод должен быть 5 знаков!", shown());
        // A five-digit code sure to differ from the mailed one: 54321 if the mailed code was
        // 12345, else 12345.
        answer(codeDialog, code.equals("12345") ? "54321" : "12345");
        AppRun.waitUntil(() -> shown().equals("Вы ввели неверный код!"));
        // No e-mail was bound, so the caption stays empty.
        assertEquals("", text(sender.findViewById(R.id.zaya_sender_caption_email)));
    }

    @Test
    public void mailRouteOffersLetterWithBothAttachments() {
        Zayavka_sender sender = open("Перезвоните мне", PHOTO, SCAN);
        sender.findViewById(R.id.zaya_send2).performClick();
        // The started activity is a chooser, and the letter itself is its EXTRA_INTENT.
        Intent letter = shadowOf(sender).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, letter.getAction());
        assertEquals(SUBJECT, letter.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(letter.getStringExtra(Intent.EXTRA_TEXT).contains(BODY));
        // Attachments keep the order they were picked in.
        assertEquals(List.of(PHOTO, SCAN), letter.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void clipboardRouteCopiesLetter() {
        Zayavka_sender sender = open("Перезвоните мне");
        sender.findViewById(R.id.zaya_send3).performClick();
        ClipboardManager clipboard = (ClipboardManager) sender.getSystemService(Context.CLIPBOARD_SERVICE);
        String letter = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // MainActivity.MyRT sits between the subject and BODY; startsWith leaves room for more
        // text after the body.
        assertTrue(letter.startsWith("Кому: support@provider.example \n\n Тема: " + SUBJECT + "\n\n" + MainActivity.MyRT + BODY));
    }
}
