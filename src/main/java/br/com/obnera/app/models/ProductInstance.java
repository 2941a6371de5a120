/*
 * Reads a variation group's name and its values from JSON, keeping their order. Each value carries
 * the id, stock count, sold-out flag and extra text of one sellable item. The constructor throws
 * JSONException when an element of "values" is not an object.
 */
package br.com.obnera.app.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variation group of a product (e.g. "Tamanho") and its values. Each value is a sellable item
 * with its own id and stock.
 */
public class ProductInstance implements Serializable {

    private String name;
    private ArrayList<ProductInstanceValue> values = new ArrayList<>();

    public ProductInstance(JSONObject json) throws JSONException {
        this.name = json.optString("name", "");

        JSONArray valuesJson = json.optJSONArray("values");
        for (int i = 0; valuesJson != null && i < valuesJson.length(); i++) {
            this.values.add(new ProductInstanceValue(valuesJson.getJSONObject(i)));
        }
    }

    public String getName() {
        return name;
    }

    public ArrayList<ProductInstanceValue> getValues() {
        return values;
    }

    /**
     * One selectable value, read from JSON with "" or 0 for missing keys.
     */
    public static class ProductInstanceValue implements Serializable {

        private int id;
        private String value;
        private int stockAmount;
        private boolean soldOut;
        private String extra;

        /**
         * Without "soldOut" a value is sold out when it has no stock.
         */
        public ProductInstanceValue(JSONObject json) {
            this.id = json.optInt("id", 0);
            this.value = json.optString("value", "");
            // A missing "stockAmount" is 0, so without "soldOut" such a value counts as sold out.
            this.stockAmount = json.optInt("stockAmount", 0);
            // Example: stock 0 with no "soldOut" gives true, and stock 3 with no "soldOut" gives
            // false. An explicit "soldOut" wins over the stock in both directions.
            this.soldOut = json.optBoolean("soldOut", this.stockAmount <= 0);
            this.extra = json.optString("extra", "");
        }

        public int getId() {
            return id;
        }

        public String getValue() {
            return value;
        }

        public int getStockAmount() {
            return stockAmount;
        }

        public boolean isSoldOut() {
            return soldOut;
        }

        public String getExtra() {
            return extra;
        }
    }
}
