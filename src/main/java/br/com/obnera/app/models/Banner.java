/*
 * Banner entry parsed from a JSON object: an image source, a type string, a target address and an
 * identifier, each an empty string when its key is absent. Only the product type gets a target
 * activity class here. For every other type, including the other constants, targetClass stays null
 * unless it is set later through its setter.
 */
package br.com.obnera.app.models;

import br.com.obnera.app.activities.ProductActivity;

import java.io.Serializable;

import org.json.JSONObject;

public class Banner implements Serializable {
    /**
     * Possible values of the tipo field; this class compares the type only against TYPE_PRODUCT.
     */
    public static final String TYPE_CATEGORY = "category";
    public static final String TYPE_BRAND = "brand";
    public static final String TYPE_PRODUCT = "product";
    public static final String TYPE_NEW_RELEASES = "newReleases";
    public static final String TYPE_SUBCATEGORY = "subcategory";
    public static final String TYPE_BROWSER = "browser";
    public static final String TYPE_OFFERS = "offers";
    private String imgUrl;
    private String type;
    private String identifier;
    private String targetUrl;
    private Class targetClass;

    public Banner(JSONObject jsonObject) {
        this.imgUrl = jsonObject.optString("src","");
        this.type = jsonObject.optString("tipo","");
        this.targetUrl = jsonObject.optString("destino", "");
        this.identifier = jsonObject.optString("identificador", "");

        // compareTo is case-sensitive, so a type of "Product" leaves targetClass null.
        if (this.type.compareTo(TYPE_PRODUCT) == 0) {
            this.targetClass = ProductActivity.class;
        }
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public Class getTargetClass() {
        return targetClass;
    }

    public void setTargetClass(Class targetClass) {
        this.targetClass = targetClass;
    }
}
