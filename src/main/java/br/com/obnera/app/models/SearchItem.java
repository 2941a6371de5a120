/*
 * Holds one suggestion's type, id and name, read from JSON or passed in directly. A missing type
 * falls back to Searchable's TYPE_EMPTY and a missing id to 0.
 */
package br.com.obnera.app.models;

import br.com.obnera.app.interfaces.Searchable;

import org.json.JSONObject;

/**
 * One globalSearch suggestion: a section, a category or a product.
 */
public class SearchItem implements Searchable {
    private int type;
    private int id;
    private String name;

    public SearchItem(JSONObject jsonObject) {
        this.type = jsonObject.optInt("type", TYPE_EMPTY);
        this.id = jsonObject.optInt("id", 0);
        this.name = jsonObject.optString("name", "");
    }

    /**
     * Builds an item from values, with no defaults applied.
     */
    public SearchItem(int type, int id, String name) {
        this.type = type;
        this.id = id;
        this.name = name;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Returning the name lets views that display toString show the suggestion text.
     */
    @Override
    public String toString() {
        return name;
    }
}
