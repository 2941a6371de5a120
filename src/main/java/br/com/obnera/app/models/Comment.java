package br.com.obnera.app.models;

import org.json.JSONObject;

/**
 * A product review: its author, rate and text, and on a client's profile also the product.
 */
public class Comment {

    private Client client;
    private String clientPublicName;
    private int rate;
    private String publishDate;
    private String comment;
    private Product product;

    /**
     * A missing "user" or "product" gives an empty one, whose name is "".
     */
    public Comment(JSONObject json) {
        JSONObject user = json.optJSONObject("user");
        this.client = new Client(user != null ? user : new JSONObject());
        this.clientPublicName = json.optString("userPublicName", "");
        this.rate = json.optInt("rate", 0);
        this.publishDate = json.optString("publishDate", "");
        this.comment = json.optString("comment", "");
        JSONObject productJson = json.optJSONObject("product");
        this.product = new Product(productJson != null ? productJson : new JSONObject());
    }

    public Client getClient() {
        return client;
    }

    public String getClientPublicName() {
        return clientPublicName;
    }

    public int getRate() {
        return rate;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public String getComment() {
        return comment;
    }

    public Product getProduct() {
        return product;
    }
}
