/*
 * A stored card read once from JSON, with no setters, so its values are fixed after construction.
 * Missing keys give 0, "" or false.
 */
package br.com.obnera.app.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A card stored for the client. Only its last digits are known; the identifier stands for the
 * card at the payment gateway.
 */
public class CreditCard implements Serializable {

    private int id;
    private String lastDigits;
    private String name;
    private String month;
    private String year;
    private String flag;
    /**
     * Read from the JSON key "identifier".
     */
    private String adyenIdentifier;
    /**
     * Absent in the JSON means false.
     */
    private boolean isClubeDaMensCard;

    public CreditCard(JSONObject json) {
        this.id = json.optInt("id", 0);
        this.lastDigits = json.optString("lastDigits", "");
        this.name = json.optString("name", "");
        this.month = json.optString("month", "");
        this.year = json.optString("year", "");
        this.flag = json.optString("flag", "");
        this.adyenIdentifier = json.optString("identifier", "");
        this.isClubeDaMensCard = json.optBoolean("isClubeDaMensCard", false);
    }

    public int getId() {
        return id;
    }

    public String getLastDigits() {
        return lastDigits;
    }

    public String getName() {
        return name;
    }

    public String getMonth() {
        return month;
    }

    public String getYear() {
        return year;
    }

    public String getFlag() {
        return flag;
    }

    public String getAdyenIdentifier() {
        return adyenIdentifier;
    }

    public boolean isClubeDaMensCard() {
        return isClubeDaMensCard;
    }
}
