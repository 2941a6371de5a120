/*
 * Holds three image addresses for a client photo, one per size; Client fills them from the JSON
 * keys src_70, src_80 and src_160, which become empty strings when absent.
 */
package br.com.obnera.app.models;

import java.io.Serializable;

public class ClientPhoto implements Serializable {
    private String url70;
    private String url80;
    private String url160;

    public String getUrl70() {
        return url70;
    }

    public void setUrl70(String url70) {
        this.url70 = url70;
    }

    public String getUrl80() {
        return url80;
    }

    public void setUrl80(String url80) {
        this.url80 = url80;
    }

    public String getUrl160() {
        return url160;
    }

    public void setUrl160(String url160) {
        this.url160 = url160;
    }
}
