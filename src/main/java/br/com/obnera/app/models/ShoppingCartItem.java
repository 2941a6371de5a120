package br.com.obnera.app.models;

/**
 * One cart line. Kept plain so Gson can store it with the ShoppingCart.
 */
public class ShoppingCartItem {

    private Product product;
    private int quantity = 1;
    private int maxAllowedQuantity;

    /**
     * A new line holds one unit, and at most the product's stock can be chosen.
     */
    public ShoppingCartItem(Product product) {
        this.product = product;
        this.maxAllowedQuantity = product.getStockAmount();
    }

    public Product getProduct() {
        return product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getMaxAllowedQuantity() {
        return maxAllowedQuantity;
    }

    public void setMaxAllowedQuantity(int maxAllowedQuantity) {
        this.maxAllowedQuantity = maxAllowedQuantity;
    }
}
