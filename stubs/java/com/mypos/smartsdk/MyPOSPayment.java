/*
 * Stand-in for the myPOS Smart SDK's MyPOSPayment (com.mypos.smartsdk), the SDK of a payment
 * device that cannot be had here: it only holds what the app sets on the payment request.
 */
package com.mypos.smartsdk;

public class MyPOSPayment {

    double productAmount;
    Currency currency;
    String foreignTransactionId;
    String operatorCode;
    String reference;
    int referenceType;
    int printMerchantReceipt;
    int printCustomerReceipt;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final MyPOSPayment payment = new MyPOSPayment();

        public Builder productAmount(double amount) {
            payment.productAmount = amount;
            return this;
        }

        public Builder currency(Currency currency) {
            payment.currency = currency;
            return this;
        }

        public Builder foreignTransactionId(String id) {
            payment.foreignTransactionId = id;
            return this;
        }

        public Builder operatorCode(String code) {
            payment.operatorCode = code;
            return this;
        }

        public Builder reference(String reference, int type) {
            payment.reference = reference;
            payment.referenceType = type;
            return this;
        }

        public Builder printMerchantReceipt(int mode) {
            payment.printMerchantReceipt = mode;
            return this;
        }

        public Builder printCustomerReceipt(int mode) {
            payment.printCustomerReceipt = mode;
            return this;
        }

        public MyPOSPayment build() {
            return payment;
        }
    }
}
