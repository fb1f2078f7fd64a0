package ru.payonline.sdk;

/** Stand-in for the payment SDK's error (the SDK is not served): a bad form or return address. */
public class PaymentClientException extends Exception {
    public PaymentClientException(String message) {
        super(message);
    }
}
