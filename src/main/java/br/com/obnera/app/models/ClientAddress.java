/*
 * A mutable address that starts empty. It is filled from server JSON by fillData or field by field
 * through the setters, and the JSON keys match the field names. The setters store their argument
 * as given, so the no-null rule in the class comment holds only if callers pass non-null strings.
 */
package br.com.obnera.app.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A postal address. Every field is "" rather than null, so the form can compare and trim them.
 */
public class ClientAddress implements Serializable {

    private String address = "";
    private String number = "";
    private String extra = "";
    private String neighborhood = "";
    private String city = "";
    private String state = "";
    private String postalCode = "";
    private String contactName = "";

    /**
     * Leaves every field empty; callers such as Order follow it with fillData.
     */
    public ClientAddress() {
    }

    /**
     * Overwrites every field of this same object; a missing key becomes "".
     */
    public void fillData(JSONObject json) {
        // Overwriting every field means a second fillData call does not keep old values for keys
        // the new JSON lacks.
        this.address = json.optString("address", "");
        this.number = json.optString("number", "");
        this.extra = json.optString("extra", "");
        this.neighborhood = json.optString("neighborhood", "");
        this.city = json.optString("city", "");
        this.state = json.optString("state", "");
        this.postalCode = json.optString("postalCode", "");
        this.contactName = json.optString("contactName", "");
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        // Stored exactly as passed, with no formatting or validation.
        this.postalCode = postalCode;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        // The contact name is stored like the other fields, as given.
        this.contactName = contactName;
    }
}
