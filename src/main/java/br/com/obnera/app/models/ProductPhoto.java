/*
 * Holds one product image parsed from a JSON object: an id, three url strings and a featured flag
 * that Product.getFeaturedPhoto uses to choose the main image.
 */
package br.com.obnera.app.models;

import java.io.Serializable;

import org.json.JSONObject;

public class ProductPhoto implements Serializable {

    private int id;
    private String url;
    private String url88;
    private String url370;
    private boolean featured;

    /**
     * Uses the one-argument opt calls, so missing keys give 0, an empty string or false rather
     * than null or an exception.
     */
    public ProductPhoto(JSONObject data) {
        this.id = data.optInt("id");
        this.url = data.optString("url");
        this.url88 = data.optString("url88");
        this.url370 = data.optString("url370");
        this.featured = data.optBoolean("featured");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl88() {
        return url88;
    }

    public void setUrl88(String url88) {
        this.url88 = url88;
    }

    public String getUrl370() {
        return url370;
    }

    public void setUrl370(String url370) {
        this.url370 = url370;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }
}
