// Stand-in for Play services' analytics e-commerce Product.
package com.google.android.gms.analytics.ecommerce;

public class Product {
    private String id, name, category;
    private double price;
    private int quantity;

    public Product setId(String id) { this.id = id; return this; }
    public Product setName(String name) { this.name = name; return this; }
    public Product setCategory(String category) { this.category = category; return this; }
    public Product setPrice(double price) { this.price = price; return this; }
    public Product setQuantity(int quantity) { this.quantity = quantity; return this; }

    @Override
    public String toString() { return id + "|" + name + "|" + category + "|" + price + "|" + quantity; }
}
