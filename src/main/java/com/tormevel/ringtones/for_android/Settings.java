/*
 * Holds settings: server, country and storage, a default flag, a ringtone list, and a notification
 * server that falls back to the main server.
 */
package com.tormevel.ringtones.for_android;

import java.util.ArrayList;
import java.util.List;

public class Settings {
    private boolean isDefault = true;
    private String serverNtf = "";
    private String country;
    private String server;
    private String storage;
    private List<Ringtone> ringtones = new ArrayList<>();

    /**
     * The arguments come in the order server, country, storage.
     */
    public Settings(String server, String country, String storage) {
        this.country = country;
        this.server = server;
        this.storage = storage;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getStorage() {
        return storage;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public List<Ringtone> getRingtones() {
        return ringtones;
    }

    public void setRingtones(List<Ringtone> ringtones) {
        this.ringtones = ringtones;
    }

    public Settings setServerNtf(String serverNtf) {
        this.serverNtf = serverNtf;
        return this;
    }

    public String getServerNtf() {
        // A null or empty value is replaced by getServer() and stored, so later setServer calls do
        // not change it.
        if(this.serverNtf == null || this.serverNtf.isEmpty()) {
            this.serverNtf = getServer();
        }
        return this.serverNtf;
    }
}
