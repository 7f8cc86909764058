// Stand-in for the com.tapjoy SDK's earned currency listener.
package com.tapjoy;

public interface TJEarnedCurrencyListener {

    void onEarnedCurrency(String currencyName, int amount);
}
