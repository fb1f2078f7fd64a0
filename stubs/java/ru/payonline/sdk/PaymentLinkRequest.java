package ru.payonline.sdk;

/**
 * Stand-in for the payment SDK's payment form (the SDK is not served): holds what PayOnline sets.
 */
public class PaymentLinkRequest {
    int merchantId;
    String orderId;
    int amount;
    String currency;
    String validUntil;
    String orderDescription;
    String privateSecurityKey;
    String returnUrl;

    public void setMerchantId(int merchantId) {
        this.merchantId = merchantId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }

    public void setOrderDescription(String orderDescription) {
        this.orderDescription = orderDescription;
    }

    public void setPrivateSecurityKey(String privateSecurityKey) {
        this.privateSecurityKey = privateSecurityKey;
    }

    public void setReturnUrl(String returnUrl) throws PaymentClientException {
        if (returnUrl == null || !returnUrl.startsWith("http")) {
            throw new PaymentClientException("Return URL must be an http(s) address: " + returnUrl);
        }
        this.returnUrl = returnUrl;
    }
}
