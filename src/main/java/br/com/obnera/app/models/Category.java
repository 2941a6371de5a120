/*
 * Builds a category and all its descendants from one JSON object. Each child runs the same
 * constructor, so the tree is as deep as the JSON is. The getters return the live lists.
 */
package br.com.obnera.app.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of the category tree, with its children and the attributes its products can be filtered
 * by.
 */
public class Category {

    private int id;
    private String name;
    private ArrayList<Category> children = new ArrayList<>();
    private ArrayList<Attribute> attributes = new ArrayList<>();

    /**
     * Missing keys fall back to 0, "" or empty lists. A JSONException is thrown only when an
     * element of "children" or "attributes" is not an object.
     */
    public Category(JSONObject json) throws JSONException {
        this.id = json.optInt("id", 0);
        this.name = json.optString("name", "");

        JSONArray childrenJson = json.optJSONArray("children");
        for (int i = 0; childrenJson != null && i < childrenJson.length(); i++) {
            // Recursing means a parse error anywhere below this node aborts the whole tree.
            this.children.add(new Category(childrenJson.getJSONObject(i)));
        }

        JSONArray attributesJson = json.optJSONArray("attributes");
        for (int i = 0; attributesJson != null && i < attributesJson.length(); i++) {
            this.attributes.add(new Attribute(attributesJson.getJSONObject(i)));
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Category> getChildren() {
        return children;
    }

    public ArrayList<Attribute> getAttributes() {
        return attributes;
    }

    /**
     * A filterable attribute; its slug names the filter keys slug + "Min" and slug + "Max".
     */
    public static class Attribute implements Serializable {

        private String slug;
        private String name;
        private int min;
        private int max;

        /**
         * A missing "min" or "max" becomes 0. An attribute with neither key therefore spans the
         * range 0 to 0.
         */
        public Attribute(JSONObject json) {
            this.slug = json.optString("slug", "");
            this.name = json.optString("name", "");
            this.min = json.optInt("min", 0);
            this.max = json.optInt("max", 0);
        }

        public String getSlug() {
            return slug;
        }

        public String getName() {
            return name;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }
}
