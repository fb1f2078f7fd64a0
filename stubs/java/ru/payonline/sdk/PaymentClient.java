package ru.payonline.sdk;

import android.net.Uri;

/**
 * Stand-in for the payment SDK's client, a billing service that can't be had here: it builds the
 * address of a payment page from the form's values. The private key is not put into the address.
 */
public class PaymentClient {
    static final String PAYMENT_PAGE = "https://pay.payonline.example/payment";

    public String getPaymentLink(PaymentLinkRequest form) throws PaymentClientException {
        if (form.orderId == null || form.orderId.isEmpty() || form.amount <= 0) {
            throw new PaymentClientException("Order id and a positive amount are required");
        }
        Uri.Builder link = Uri.parse(PAYMENT_PAGE).buildUpon()
                .appendQueryParameter("MerchantId", String.valueOf(form.merchantId))
                .appendQueryParameter("OrderId", form.orderId)
                .appendQueryParameter("Amount", form.amount + ".00")
                .appendQueryParameter("Currency", form.currency)
                .appendQueryParameter("ValidUntil", form.validUntil)
                .appendQueryParameter("OrderDescription", form.orderDescription);
        if (form.returnUrl != null) {
            link.appendQueryParameter("ReturnUrl", form.returnUrl);
        }
        return link.build().toString();
    }
}
