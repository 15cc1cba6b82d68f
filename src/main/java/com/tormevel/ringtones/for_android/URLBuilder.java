/*
 * Keeps server settings in one shared instance and hands out small URL objects whose url() joins a
 * base address with a String.format pattern. The patterns and defaults are public statics and must
 * be set before any url() is built. getInstance falls back to a default instance when newInstance
 * has not run. Every query URL ends with Utils.getToken(null).
 */
package com.tormevel.ringtones.for_android;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.Locale;

/**
 * Builds the server URLs. Every url() reads server, lang and androidId from the current shared
 * instance at call time, not from the URLBuilder the builder came from.
 */
public class URLBuilder implements Serializable {
    /**
     * Each pattern's placeholders must match, in order, the arguments its url() passes; e.g.
     * pattern takes type, keyword, lang, offset, limit, androidId and token.
     */
    public static String DEFAULT_DOMAIN = "", DEFAULT_STORAGE = "",
            pattern = "", keywordPattern = "", notifyPattern = "", downloadPattern = "", moreAppPattern = "", clickadvertis = "";
    private static final long serialVersionUID = 1L;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object.
     */
    private static volatile URLBuilder instance;
    private String server, serverNtf;
    private String storage;
    private String lang = Locale.US.toString(), androidId = "";

    private URLBuilder(String domain, String storage, String lang, String androidId) {
        this.server = domain;
        this.storage = storage;
        this.lang = lang;
        this.androidId = androidId;
    }

    public static URLBuilder newInstance(Settings settings, String lang, String androidId) {
        // Shared only once complete, so no other thread sees it without serverNtf.
        URLBuilder built = new URLBuilder(settings.getServer(), settings.getStorage(), lang, androidId);
        built.serverNtf = settings.getServerNtf();
        // Replaces the shared instance unconditionally, so URL objects made earlier pick up the
        // new settings on their next url().
        return instance = built;
    }

    public static URLBuilder getInstance() {
        if (instance == null) {
            synchronized (URLBuilder.class) {
                if (instance == null) {
                    // Built from the DEFAULT_ statics as they are at first use; later changes to
                    // them do not reach this instance.
                    instance = newInstance(new Settings(DEFAULT_DOMAIN, "OT", DEFAULT_STORAGE), "en_OT", "android");
                }
            }
        }
        return instance;
    }

    public Search search() {
        return new Search();
    }

    public Suggestion suggestion() {
        return new Suggestion();
    }

    public Download download() {
        return new Download();
    }

    public NotifyLoader notifies() {
        return new NotifyLoader();
    }

    public String getDomain() {
        return server;
    }

    public String getStorage() {
        return storage;
    }

    @Override
    public String toString() {

        String json = "";
        try {
            Gson gson = new Gson();
            json = gson.toJson(this, new TypeToken<URLBuilder>() {
            }.getType());
        } catch (Exception ex) {
            // Fallback text used when Gson fails to serialize this object.
            json = "{\n domain:" + server + ",\n storage: " + storage + ",\n lang: " + lang + ",\n androidId: " + androidId + "\n}";
        }
        return json;
    }

    public AbstractURL keywords() {
        return new SimpleToURL(keywordPattern);
    }

    public AbstractURL moreApps() {
        return new SimpleToURL(moreAppPattern);
    }

    public AbstractURL clickadvertis(final String advid) {
        // Overrides url() so the ad id comes before lang, androidId and token.
        return new SimpleToURL(clickadvertis) {
            @Override
            public String url() {
                URLBuilder ringtoneURL = URLBuilder.getInstance();
                return ringtoneURL.server + String.format(urlPattern,
                        advid,
                        ringtoneURL.lang,
                        ringtoneURL.androidId,
                        Utils.getToken(null));
            }
        };
    }


    /**
     * Base of the inner factories; as inner classes they need an URLBuilder to create them, but
     * url() still formats with the current instance.
     */
    public abstract class URLFactory<K extends AbstractURL> {
        public abstract K with(String keyword);
    }

    public class Search extends URLFactory<SearchURL> {

        @Override
        public SearchURL with(String keyword) {
            return new SearchURL(keyword);
        }
    }

    public class SearchURL extends AbstractURL {
        private static final String TYPE_SEARCH = "ringtones";
        private int page = 1;
        private String keyWord = "";

        public SearchURL(String keyWord) {
            this.keyWord = keyWord;
        }

        public SearchURL page(int page) {
            this.page = page;
            return this;
        }

        @Override
        public String url() {
            // Pages are 1-based with 20 rows each: page 1 gives offset 0, page 3 gives offset 40.
            int page = this.page - 1;
            int limit = 20, offset = page * limit;
            URLBuilder ringtoneURL = URLBuilder.getInstance();
            return ringtoneURL.server + String.format(URLBuilder.pattern,
                    TYPE_SEARCH,
                    keyWord,
                    ringtoneURL.lang,
                    String.valueOf(offset),
                    String.valueOf(limit),
                    ringtoneURL.androidId,
                    Utils.getToken(null));
        }
    }

    public class Suggestion extends URLFactory<SuggestionURL> {

        @Override
        public SuggestionURL with(String keyword) {
            return new SuggestionURL(keyword);
        }
    }

    public class SuggestionURL extends AbstractURL {
        private static final String TYPE_SUGGESTION = "suggestion";
        private int size = 1;
        private String keyWord = "";

        public SuggestionURL(String keyWord) {
            this.keyWord = keyWord;
        }

        public SuggestionURL size(int size) {
            this.size = size;
            return this;
        }

        @Override
        public String url() {
            URLBuilder ringtoneURL = URLBuilder.getInstance();
            // Reuses the search pattern with offset 0 and limit size; size is 1 unless set.
            return ringtoneURL.server + String.format(URLBuilder.pattern,
                    TYPE_SUGGESTION,
                    keyWord,
                    ringtoneURL.lang,
                    "0",
                    String.valueOf(size),
                    ringtoneURL.androidId,
                    Utils.getToken(null));
        }
    }

    public class Download extends URLFactory<DownloadURL> {

        @Override
        public DownloadURL with(String keyword) {
            return new DownloadURL(keyword);
        }

        public DownloadURL callbackWith(String down) {
            // path is null here, so url() takes the downId branch.
            return new DownloadURL().downId(down);
        }
    }

    public class DownloadURL extends AbstractURL {
        private String path = "";
        private String downId = null;

        public DownloadURL() {
            path = null;
        }

        public DownloadURL downId(String downId) {
            this.downId = downId;
            return this;
        }

        public DownloadURL(String path) {
            this.path = path;
        }

        @Override
        public String url() {
            String url = null;
            // A non-empty path wins, e.g. "a/b.mp3" gives storage + "a/b.mp3"; with both empty the
            // result is null.
            if (path != null && !path.isEmpty()) {
                url = getInstance().storage + path;
            } else if (downId != null && !downId.isEmpty()) {
                URLBuilder ringtoneURL = URLBuilder.getInstance();
                url = ringtoneURL.server + String.format(downloadPattern,
                        downId,
                        ringtoneURL.lang,
                        ringtoneURL.androidId,
                        Utils.getToken(null));
            }

            return url;
        }
    }

    public class NotifyLoader {
        /**
         * The builder methods fill this one NotifyURL, which end returns.
         */
        NotifyURL notifyURL = null;

        public NotifyLoader() {
            notifyURL = new NotifyURL();
        }

        public NotifyLoader from(String from) {
            notifyURL.setFrom(from);
            return this;
        }

        public NotifyLoader to(String to) {
            notifyURL.setTo(to);
            return this;
        }

        public NotifyLoader sent(String d) {
            notifyURL.setSent(d);
            return this;
        }

        public NotifyURL end() {
            return notifyURL;
        }
    }

    public class NotifyURL extends AbstractURL {
        private String sentid, from, to;

        @Override
        public String url() {
            URLBuilder ringtoneURL = getInstance();
            // Uses serverNtf, not server, as the base.
            String url = ringtoneURL.serverNtf + String.format(notifyPattern,
                    ringtoneURL.lang,
                    from,
                    to,
                    sentid,
                    ringtoneURL.androidId,
                    Utils.getToken(null));
            return url;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public void setSent(String sent) {
            // An empty id becomes "0"; a null id throws NullPointerException.
            this.sentid = sent.isEmpty() ? "0" : sent;
        }
    }

    private class SimpleToURL extends AbstractURL {
        public String urlPattern;

        public SimpleToURL(String pattern) {
            this.urlPattern = pattern;
        }

        @Override
        public String url() {
            URLBuilder ringtoneURL = URLBuilder.getInstance();
            // These patterns take lang, androidId and token in that order.
            return ringtoneURL.server + String.format(urlPattern,
                    ringtoneURL.lang,
                    ringtoneURL.androidId,
                    Utils.getToken(null));
        }
    }
}
