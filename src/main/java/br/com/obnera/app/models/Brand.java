/*
 * Holds one brand read from JSON: id, name and the logo URL from the "logo" key. Missing keys give
 * 0 or "", and the no-argument constructor leaves the same defaults. Only the id and name have
 * setters.
 */
package br.com.obnera.app.models;

import java.io.Serializable;

import org.json.JSONObject;

public class Brand implements Serializable {

    private int id;
    private String name = "";
    private String logoUrl = "";

    public Brand() {
    }

    public Brand(JSONObject json) {
        this.id = json.optInt("id", 0);
        this.name = json.optString("name", "");
        this.logoUrl = json.optString("logo", "");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }
}
