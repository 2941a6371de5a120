package br.com.obnera.app.models;

import org.json.JSONObject;

/**
 * One line of an order: the product as it was bought, the quantity and the unit price.
 */
public class OrderItem {

    private Product product;
    private int quantity;
    private double price;

    public OrderItem(JSONObject json) {
        JSONObject productJson = json.optJSONObject("product");
        this.product = new Product(productJson != null ? productJson : new JSONObject());
        this.quantity = json.optInt("quantity", 0);
        this.price = json.optDouble("price", 0.00);
    }

    public Product getProduct() {
        return product;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }
}
