/*
 * Models one ringtone entry that can point at a remote url, a local file, or neither. Fields are
 * filled through chained builder-style methods or plain setters, and Gson type tokens let single
 * entries and lists be serialized and parsed. Identity rests on a cached int code taken from the
 * url's hash. equals, hashCode and clone all read that code through buildCode, comparing by code
 * when it is positive and by the url string otherwise.
 */
package com.tormevel.ringtones.for_android;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class Ringtone {
    private String id = "";
    private String name = "";
    private String title = "";
    private String url = "";
    private String file = "";
    private String status = "stop";
    private boolean online = true;
    private boolean isZing = false;

    /**
     * Cached url hash, where 0 means not yet computed. Example: url "a" has hash 97, so code
     * becomes 97.
     */
    private int code = 0;

    private Integer index = 0;

    public Ringtone() {
    }

    public Ringtone(String name, String url) {
        this.name = name;
        this.url = url;
        buildCode();
    }

    /**
     * Fills code only while it is still 0 and the url is non-null. Once a non-zero code is stored,
     * a later path call with another url keeps the old code.
     */
    public int buildCode() {
        if (code == 0 && url != null) {
            code = url.hashCode();
        }
        return code;
    }

    public Ringtone id(String id) {
        this.id = id;
        return this;
    }

    public Ringtone zing(boolean isZing) {
        this.isZing = isZing;
        return this;
    }

    /**
     * Stores into name, not title. title is only read as getName's fallback.
     */
    public Ringtone title(String title) {
        this.name = title;
        return this;
    }

    public Ringtone file(String file) {
        this.file = file;
        return this;
    }

    public Ringtone setIndex(int index) {
        this.index = index;
        return this;
    }

    public Integer getIndex() {
        return index;
    }

    public Ringtone online(boolean online) {
        this.online = online;
        return this;
    }

    public Ringtone path(String url) {
        this.url = url;
        buildCode();
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        // Falls back to title when name is null or empty.
        return this.name != null && !this.name.isEmpty() ? name : title;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFile() {
        return file;
    }

    public boolean isRingtone() {
        // True when there is something to play, a url or a local file; entries with neither act as
        // search suggestions in SearchFragment.
        return (url != null && !url.isEmpty()) || (file != null && !file.isEmpty());
    }

    /**
     * Unlike the chained file method, this also marks the entry as offline.
     */
    public void setFile(String file) {
        this.file = file;
        this.online = false;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isZing() {
        return isZing;
    }

    public void setZing(boolean zing) {
        isZing = zing;
    }

    public static Type getType() {
        return new TypeToken<Ringtone>() {
        }.getType();
    }

    /**
     * A JSON array of entries must be parsed with this token to get a typed List<Ringtone>.
     */
    public static Type getListType() {
        return new TypeToken<List<Ringtone>>() {
        }.getType();
    }

    @Override
    public String toString() {
        // Serializes every field as JSON, so logging an entry shows all of its state.
        return new Gson().toJson(this, Ringtone.getType());
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance is equal at once. Otherwise another Ringtone is compared by code when
        // this one's code is positive (97 vs 97 is equal), and by url string when it is not, with
        // two null urls counting as equal.
        boolean results = super.equals(obj);

        if (!results && obj instanceof Ringtone) {
            if (buildCode() > 0) {
                results = code == ((Ringtone) obj).code;
            } else {
                String other = ((Ringtone) obj).url;
                results = url == null ? other == null : url.equals(other);
            }
        }

        return results;
    }

    @Override
    public int hashCode() {
        // Matches equals: a positive code is the hash, otherwise the url's hash.
        if (buildCode() > 0) {
            return code;
        } else {
            return url == null ? 0 : url.hashCode();
        }
    }


    public static Ringtone newRingtone(String id, String name, String url) {
        Ringtone ringtone = new Ringtone(name, url).id(id).online(true);

        ringtone.status = "stop";

        return ringtone;
    }

    @Override
    public Ringtone clone() {
        // getName is passed, so a title fallback becomes the clone's name. Status, zing, title and
        // index are not copied and keep their defaults.
        Ringtone clone = Ringtone.newRingtone(this.id, this.getName(), this.url);
        clone.online(this.online).file(this.file);
        // Copies the hash, so the clone equals its source.
        clone.code = hashCode();

        return clone;
    }
}
