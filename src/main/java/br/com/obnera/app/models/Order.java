/*
 * Reads an order from JSON, including its delivery address through ClientAddress.fillData and each
 * line through OrderItem. Missing strings become "", amounts 0.00 and installments 1. The getters
 * return the parsed values and the live item list.
 */
package br.com.obnera.app.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client's order, for the order list and the order screen. The delivery address stays null when
 * the order has none.
 */
public class Order {

    private int id;
    private String number;
    private String date;
    private String status;
    private String trackingCode;
    private String trackingLink;
    private double total;
    private double subtotal;
    private double shippingTax;
    private double discount;
    private String shippingTime;
    private String paymentMethod;
    /**
     * Defaults to 1 rather than 0, so an order without the key counts as paid in one installment.
     */
    private int installments;
    /**
     * Empty when the JSON has no "boletoLink".
     */
    private String boletoLink;
    private ClientAddress deliveryAddress;
    private ArrayList<OrderItem> orderItems = new ArrayList<>();

    /**
     * Throws JSONException only when an element of "orderItems" is not an object.
     */
    public Order(JSONObject json) throws JSONException {
        this.id = json.optInt("id", 0);
        this.number = json.optString("number", "");
        this.date = json.optString("date", "");
        this.status = json.optString("status", "");
        this.trackingCode = json.optString("trackingCode", "");
        this.trackingLink = json.optString("trackingLink", "");
        // Amounts are read separately, and nothing checks that total agrees with subtotal,
        // shippingTax and discount.
        this.total = json.optDouble("total", 0.00);
        this.subtotal = json.optDouble("subtotal", 0.00);
        this.shippingTax = json.optDouble("shippingTax", 0.00);
        this.discount = json.optDouble("discount", 0.00);
        this.shippingTime = json.optString("shippingTime", "");
        this.paymentMethod = json.optString("paymentMethod", "");
        this.installments = json.optInt("installments", 1);
        this.boletoLink = json.optString("boletoLink", "");

        // optJSONObject also returns null when the value is present but not an object, which
        // leaves the address null as well.
        JSONObject addressJson = json.optJSONObject("deliveryAddress");
        if (addressJson != null) {
            this.deliveryAddress = new ClientAddress();
            this.deliveryAddress.fillData(addressJson);
        }

        JSONArray itemsJson = json.optJSONArray("orderItems");
        // A missing "orderItems" array leaves the list empty.
        for (int i = 0; itemsJson != null && i < itemsJson.length(); i++) {
            this.orderItems.add(new OrderItem(itemsJson.getJSONObject(i)));
        }
    }

    public int getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public String getTrackingCode() {
        return trackingCode;
    }

    public String getTrackingLink() {
        return trackingLink;
    }

    public double getTotal() {
        return total;
    }

    public double getSubtotal() {
        return subtotal;
    }

    public double getShippingTax() {
        return shippingTax;
    }

    public double getDiscount() {
        return discount;
    }

    public String getShippingTime() {
        return shippingTime;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public int getInstallments() {
        return installments;
    }

    public String getBoletoLink() {
        return boletoLink;
    }

    public ClientAddress getDeliveryAddress() {
        return deliveryAddress;
    }

    /**
     * The live list is returned, so changes made by a caller show in this order.
     */
    public ArrayList<OrderItem> getOrderItems() {
        return orderItems;
    }
}
