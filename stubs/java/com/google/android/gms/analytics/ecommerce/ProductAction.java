// Stand-in for Play services' analytics e-commerce ProductAction.
package com.google.android.gms.analytics.ecommerce;

public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";

    private final String action;
    private String transactionId;
    private double revenue;

    public ProductAction(String action) { this.action = action; }

    public ProductAction setTransactionId(String id) { transactionId = id; return this; }
    public ProductAction setTransactionRevenue(double revenue) { this.revenue = revenue; return this; }

    @Override
    public String toString() { return action + "|" + transactionId + "|" + revenue; }
}
