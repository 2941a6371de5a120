/*
 * Keeps the cart as a map of items keyed by product id, plus the totals and the shipping quote
 * last received as JSON. Adding a product builds a fresh item and at once persists the whole cart
 * through SharedPreferencesManager. The total and shipping setters and the two JSON methods change
 * only memory, so their values reach storage only on a later save call.
 */
package br.com.obnera.app.models;

import br.com.obnera.app.utils.SharedPreferencesManager;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ShoppingCart {

    /**
     * Keyed by product id, so a product occupies at most one entry.
     */
    private ConcurrentHashMap<Integer, ShoppingCartItem> items = new ConcurrentHashMap<>();
    private int installmentNum;
    private double installmentValue;
    private double subTotal;
    private double total;
    private double shippingTaxValue;
    private String shippingTaxMode;
    private String shippingTaxLeadTime;
    private String shippingTaxCep;


    public ShoppingCart() {
    }

    public void fromJson(JSONObject data) {
        // installmentNum defaults to 1 while the money values default to 0; items and shipping
        // fields are left untouched.
        this.installmentNum = data.optInt("installmentNum", 1);
        this.installmentValue = data.optDouble("installmentValue", 0.00);
        this.subTotal = data.optDouble("subTotal", 0.00);
        this.total = data.optDouble("total", 0.00);
    }

    public void shippingTaxFromJson(JSONObject data) {
        this.shippingTaxValue = data.optDouble("value", 0.00);
        this.shippingTaxMode = data.optString("mode", "");
        this.shippingTaxLeadTime = data.optString("leadTime", "");
        this.shippingTaxCep = data.optString("cep", "");
    }

    /**
     * Replaces any item already stored under this product id with a new one, so adding the same
     * product twice leaves one entry and discards the earlier item and whatever quantity it held.
     * A null product throws NullPointerException at getId.
     */
    public void add(Product p) {
        items.remove(p.getId());
        items.put(p.getId(), new ShoppingCartItem(p));
        save();
    }

    public void add(Product p, int quantity) {
        items.remove(p.getId());
        ShoppingCartItem item = new ShoppingCartItem(p);
        items.put(p.getId(), item);
        // The quantity is set after the put, on the same object the map holds, so the stored item
        // carries it before save runs.
        item.setQuantity(quantity);
        save();
    }

    public ConcurrentHashMap<Integer, ShoppingCartItem> getItems() {
        return items;
    }

    public int size() {
        return items.size();
    }

    public void save() {
        SharedPreferencesManager.setShoppingCart(this);
    }


    public int getInstallmentNum() {
        return installmentNum;
    }

    public void setInstallmentNum(int installmentNum) {
        this.installmentNum = installmentNum;
    }

    public double getInstallmentValue() {
        return installmentValue;
    }

    public void setInstallmentValue(double installmentValue) {
        this.installmentValue = installmentValue;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getShippingTaxValue() {
        return shippingTaxValue;
    }

    public void setShippingTaxValue(double shippingTaxValue) {
        this.shippingTaxValue = shippingTaxValue;
    }

    public String getShippingTaxMode() {
        return shippingTaxMode;
    }

    public void setShippingTaxMode(String shippingTaxMode) {
        this.shippingTaxMode = shippingTaxMode;
    }

    public String getShippingTaxLeadTime() {
        return shippingTaxLeadTime;
    }

    public void setShippingTaxLeadTime(String shippingTaxLeadTime) {
        this.shippingTaxLeadTime = shippingTaxLeadTime;
    }

    public String getShippingTaxCep() {
        return shippingTaxCep;
    }

    public void setShippingTaxCep(String shippingTaxCep) {
        this.shippingTaxCep = shippingTaxCep;
    }
}
