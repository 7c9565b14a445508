/*
 * Stand-in for the Play billing helper's Inventory: only the members that the app calls.
 */
package me.selbemex.elevator.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
