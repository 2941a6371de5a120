/*
 * Reads a group name and the strings under "brands", keeping their order.
 */
package br.com.obnera.app.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brand names grouped under one letter.
 */
public class BrandGroup {

    private String name;
    private ArrayList<String> brands = new ArrayList<>();

    public BrandGroup(JSONObject json) {
        this.name = json.optString("name", "");

        JSONArray brandsJson = json.optJSONArray("brands");
        // A missing "brands" array ends the loop at once, so the list stays empty instead of
        // failing.
        for (int i = 0; brandsJson != null && i < brandsJson.length(); i++) {
            this.brands.add(brandsJson.optString(i, ""));
        }
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getBrands() {
        return brands;
    }
}
