/*
 * Stand-in for the Play billing helper's Purchase: only the members that the app calls.
 */
package me.selbemex.elevator.util;

public class Purchase {
    private final String sku;
    private final String developerPayload;

    /**
     * Built from the SKU and payload directly; the sample helper's Purchase takes the item type,
     * purchase JSON and signature, and reads these from the JSON.
     */
    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
