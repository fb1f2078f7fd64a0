package com.solrarix.solncelk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The card payment screens PayOnline and Gorod, opened from MainActivity, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    static final String PAID = "Оплата прошла успешно! Нажмите кнопку Назад сверху слева для возврата в приложение!";

    String account0;

    @After
    public void reset() {
        if (account0 != null) MainActivity.lsarraydata[1][1] = account0;
        MainActivity.curlsforpay = -1;
        MainActivity.payrefrbal = 0;
    }

    @Test
    public void payOnlineLoadsThePaymentLinkAndClosesOnTheSuccessPage() throws Exception {
        MainActivity main = AppRun.login("ivanov", "secret1");
        for (int i = 0; i < 2; i++) {
            String acc = "7000" + (i + 1), sum = i == 0 ? "350" : "500";
            PayOnline pay = open(main, i, R.id.main_pay, PayOnline.class);
            assertEquals(sum, text(pay, R.id.pay_summa));
            int mark = log().length();
            pay.findViewById(R.id.start_pay).performClick();
            ShadowWebView web = shadowOf((WebView) pay.findViewById(R.id.webView));
            AppRun.waitUntil(() -> web.getLastLoadedUrl() != null);
            assertTrue(log().substring(mark).contains("field=3&type='ANDROID'&n_subject_id=1001&acc=" + acc + "&sum=" + sum));
            Uri link = Uri.parse(web.getLastLoadedUrl());
            assertTrue(link.getQueryParameter("OrderId").matches("\\d+"));
            assertEquals(sum + ".00", link.getQueryParameter("Amount"));
            assertEquals("Пополнение счета " + acc, link.getQueryParameter("OrderDescription"));

            pay.findViewById(R.id.paycantpay).performClick();
            assertViewOf(pay, link);

            // the payment page lacks the text: the screen stays
            pageFinished(pay, web, link.toString());
            assertFalse(pay.isFinishing());
            // the return page, as the WebView would report it
            pageFinished(pay, web, link.getQueryParameter("ReturnUrl"));
            assertEquals(1, MainActivity.payrefrbal);
            assertTrue(pay.isFinishing());

            MainActivity.ls0_flag = 0;
            // back on MainActivity, as the host resumes it
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
            AppRun.waitUntil(() -> MainActivity.ls0_flag == 1);
            assertEquals(0, MainActivity.payrefrbal);
        }
    }

    @Test
    public void gorodLoadsTheGateWithTheTypedSumAndCardFlag() throws Exception {
        MainActivity main = AppRun.login("ivanov", "secret1");
        for (int i = 0; i < 2; i++) {
            String acc = "7000" + (i + 1);
            Gorod gorod = open(main, i, R.id.main_gorod, Gorod.class);
            assertEquals(i == 0 ? "350" : "500", text(gorod, R.id.pay_summa7));
            ((TextView) gorod.findViewById(R.id.pay_summa7)).setText("123");
            gorod.findViewById(R.id.start_pay7).performClick();
            ShadowWebView web = shadowOf((WebView) gorod.findViewById(R.id.webView));
            AppRun.waitUntil(() -> web.getLastLoadedUrl() != null);
            Uri gate = Uri.parse(web.getLastLoadedUrl()); // https://pay.kvartplata.ru/pps/pay/gate.action?acc=..
            assertEquals(acc, gate.getQueryParameter("acc"));
            assertEquals("123", gate.getQueryParameter("orderSum"));
            assertEquals(i == 0 ? "1" : "0", gate.getQueryParameter("card"));
            assertEquals(View.GONE, gorod.findViewById(R.id.start_pay7).getVisibility());
            assertEquals(View.VISIBLE, gorod.findViewById(R.id.paycantpay7).getVisibility());
            gorod.findViewById(R.id.paycantpay7).performClick();
            assertViewOf(gorod, gate);
        }
    }

    @Test
    public void emptySumIsRefusedAndErrorRepliesAreShown() throws Exception {
        MainActivity main = AppRun.login("ivanov", "secret1");
        int mark = log().length();
        PayOnline pay = open(main, 0, R.id.main_pay, PayOnline.class);
        ((TextView) pay.findViewById(R.id.pay_summa)).setText("");
        pay.findViewById(R.id.start_pay).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        // a sum the stand-in refuses: syserr
        ((TextView) pay.findViewById(R.id.pay_summa)).setText("0");
        pay.findViewById(R.id.start_pay).performClick();
        AppRun.waitUntil(() -> text(pay, R.id.paylinebu1).equals("Произошла системная ошибка :("));

        // an account kvartplata does not know: ERROR_SERVER
        account0 = MainActivity.lsarraydata[1][1];
        MainActivity.lsarraydata[1][1] = "79999";
        Gorod gorod = open(main, 0, R.id.main_gorod, Gorod.class);
        ((TextView) gorod.findViewById(R.id.pay_summa7)).setText("");
        gorod.findViewById(R.id.start_pay7).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Введите сумму платежа!", ShadowToast.getTextOfLatestToast());
        ((TextView) gorod.findViewById(R.id.pay_summa7)).setText("100");
        gorod.findViewById(R.id.start_pay7).performClick();
        AppRun.waitUntil(() -> text(gorod, R.id.paylinebu17).equals("Произошла системная ошибка :("));

        String sent = log().substring(mark);
        assertTrue(sent.contains("acc=70001&sum=0&ver=1"));
        assertFalse(sent.contains("acc=70001&sum=&ver=1"));
        assertEquals(1, sent.split("card/last", -1).length - 1);
    }

    /** Taps the account slot and the button on MainActivity; returns the screen started. */
    static <T extends Activity> T open(MainActivity main, int slot, int button, Class<T> type) {
        main.findViewById(slot == 0 ? R.id.main_acc0 : R.id.main_acc1).performClick();
        main.findViewById(button).performClick();
        return AppRun.follow(main, type);
    }

    /** Fires onPageFinished; answers the script with the text's place in the page's body, as a WebView would. */
    static void pageFinished(Activity screen, ShadowWebView web, String url) throws Exception {
        String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        web.getWebViewClient().onPageFinished((WebView) screen.findViewById(R.id.webView), url);
        assertTrue(web.getLastEvaluatedJavascript().contains(PAID));
        String body = html.substring(html.indexOf("<body"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(String.valueOf(body.indexOf(PAID)));
    }

    static void assertViewOf(Activity screen, Uri link) {
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link.toString(), view.getDataString());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String log() throws Exception {
        return Files.readString(AppRun.state("server.log").toPath(), StandardCharsets.UTF_8);
    }
}
