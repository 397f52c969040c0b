/*
 * Stand-in for the myPOS Smart SDK's Currency (com.mypos.smartsdk), the SDK of a payment device
 * that cannot be had here. Only the currency the app uses.
 */
package com.mypos.smartsdk;

public enum Currency {
    EUR
}
