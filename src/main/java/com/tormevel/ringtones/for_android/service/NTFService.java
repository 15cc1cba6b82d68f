/*
 * Runs a long-lived background loop that, while the device is online, posts at most one
 * notification per round from the notices DataService returns for today. onHandleIntent waits
 * between rounds and calls createNotification, which skips ids stored in preferences and ids
 * already shown today. Two static fields are shared with addSentId: idSentList holds the stored
 * ids, and idLastSent holds the ids shown today. idSentList is loaded in the no-argument
 * constructor, so createNotification relies on that constructor having run first.
 */
package com.tormevel.ringtones.for_android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import com.tormevel.ringtones.for_android.DataService;
import com.tormevel.ringtones.for_android.HttpRequest;
import com.tormevel.ringtones.for_android.MainActivity;
import com.tormevel.ringtones.for_android.NetworkChecker;
import com.tormevel.ringtones.for_android.Notify;
import com.tormevel.ringtones.for_android.R;
import com.tormevel.ringtones.for_android.AppPreferences;
import com.tormevel.ringtones.for_android.Utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class NTFService extends IntentService {

    private static final String ID_SENT_KEY = "idSentList";
    private static final String MORE_APP_KEY = "moreapp:";
    private static final String SEARCH_KEY = "keysearch:";
    private static Set<String> idSentList;
    private static String idLastSent = "";
    /**
     * Minutes between rounds. It starts at 45 and is replaced after each round by the "await_send"
     * preference, which falls back to the current value.
     */
    private int awaiting = 45;

    public NTFService() {
        super(NTFService.class.getName());
        idSentList = AppPreferences.getInstance().getStringSet(ID_SENT_KEY);

    }

    public NTFService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The first round comes 45 minutes after start (45 * 60 * 1000 = 2,700,000 ms), because
        // the preference is only read after a round.
        long time = (System.currentTimeMillis()) + awaiting * 60 * 1000L;
        while (true) {
            synchronized (this) {
                try {
                    // wait needs this object's monitor, hence the synchronized block. An
                    // interruption, or a negative timeout from a deadline already passed, throws
                    // and reaches the outer catch.
                    wait(time - System.currentTimeMillis());
                    if (NetworkChecker.isOnline(this.getApplicationContext())) {
                        // A round that fails is only logged, so the checks go on.
                        try {
                            createNotification();
                        } catch (Exception e) {
                            Utils.LOG(e, new String[]{getClass().getSimpleName(), "Error"});
                        }
                    }
                    awaiting = AppPreferences.getInstance().getInteger("await_send", awaiting);
                    time = System.currentTimeMillis() + awaiting * 60 * 1000L;
                } catch (Exception e) {
                    Utils.LOG(e, new String[]{getClass().getSimpleName(), "Error"});
                    // Returning ends onHandleIntent, so no more rounds run for this intent.
                    return;
                }
            }
        }
    }

    public void createNotification() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // new notifications are only sent between 7:00 and 22:59
        if (calendar.get(Calendar.HOUR_OF_DAY) > 6 && calendar.get(Calendar.HOUR_OF_DAY) <= 22) {
            // The date is both the query range and the prefix of idLastSent, so on a new day
            // yesterday's shown ids are dropped.
            String date = Utils.inputFormatDate.format(calendar.getTime());
            // This is a copy, so adding today's shown ids here leaves the stored list unchanged.
            Set<String> sents = new HashSet<>(idSentList);
            // idLastSent has the form "date;id;id;", the ids shown on that date. Same-day ids are
            // excluded so none is shown twice, and an older marker is dropped.
            if (idLastSent != null && idLastSent.contains(";")) {
                if (idLastSent.startsWith(date)) {
                    String[] shown = idLastSent.split(";");
                    // Example: "D;12;15;" splits into ["D","12","15"], because the trailing empty
                    // string is dropped, so ids 12 and 15 are excluded.
                    sents.addAll(Arrays.asList(shown).subList(1, shown.length));
                } else {
                    idLastSent = "";
                }
            }

            // Only the first returned notice is used in a round.
            List<Notify> notifies = DataService.getNotifies(date, date, sents);
            if (notifies.size() > 0) {
                String title = getResources().getString(R.string.app_name);
                StringBuilder builder = new StringBuilder();
                String newApp = "";
                String keySearch = "";
                Notify notify = notifies.get(0);
                String notiName = notify.getName();
                // If the name contains APP_NAME, the app's name is put in its place. A null or
                // empty name leaves the app name as the title.
                if (notiName != null && notiName.length() > 0)
                    title = notiName.replace("APP_NAME", title);
                builder.append(notify.getDescription());
                // Example: an empty marker on date D with id 12 gives "D;12;". A second notice,
                // 15, on the same day gives "D;12;15;".
                idLastSent = (TextUtils.isEmpty(idLastSent) ? date + ";" : idLastSent) + notify.getId() + ";";
                if (notify.getObjectId() != null) {
                    // The object id is lowercased before the key is removed, so "MoreApp:abc"
                    // gives "abc". Both checks can match, and replace removes every occurrence of
                    // the key.
                    if (notify.getObjectId().toLowerCase().contains(MORE_APP_KEY)) {
                        newApp = notify.getObjectId().toLowerCase().replace(MORE_APP_KEY, "");
                    }

                    if (notify.getObjectId().toLowerCase().contains(SEARCH_KEY)) {
                        keySearch = notify.getObjectId().toLowerCase().replace(SEARCH_KEY, "");
                    }
                }

                Intent dayIntent = new Intent(this, MainActivity.class);
                dayIntent.putExtra("openApp", newApp);
                dayIntent.putExtra("onSearchKey", keySearch);
                dayIntent.putExtra("idLastSent", notify.getId());
                // The request code and the notification id are hashes of the current time, so each
                // new notification gets its own PendingIntent and does not replace an earlier one.
                int id = String.valueOf(System.currentTimeMillis()).hashCode();

                PendingIntent pIntent = PendingIntent.getActivity(this, id, dayIntent, 0);

                Notification noti = new Notification.Builder(this).setContentTitle(title).setStyle(new Notification.BigTextStyle().bigText(builder.toString()))
                        .setSmallIcon(R.drawable.ic_launcher).setContentIntent(pIntent).build();


                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                noti.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(String.valueOf(System.currentTimeMillis()).hashCode(), noti);
                Utils.defaultOnlineRingtones = null;
                HttpRequest.cleanCache();
            }
        } else if (calendar.get(Calendar.HOUR_OF_DAY) > 22) {// Clear sent id on every evening and reset sent id list
            // Only at hour 23: a stored list of more than 10 ids is replaced by one holding just
            // "1000" and saved. Smaller lists are kept.
            if (idSentList.size() > 10) {
                idSentList.clear();
                idSentList.add("1000");
                AppPreferences.getInstance().putStringSet(ID_SENT_KEY, idSentList);
            }
        }
    }

    public static void addSentId(String id) {
        // The set is reloaded from preferences before the id is added, so the shared field matches
        // what is stored.
        idSentList = AppPreferences.getInstance().getStringSet(ID_SENT_KEY);
        idSentList.add(id);
        AppPreferences.getInstance().putStringSet(ID_SENT_KEY, idSentList);
        // The id is now stored permanently, so it leaves the same-day marker; the other ids shown
        // today stay in it.
        idLastSent = idLastSent.replace(";" + id + ";", ";");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        onStart(intent, startId);
        // START_STICKY asks the system to restart the service if it is killed. onStart hands the
        // intent to the IntentService queue that feeds onHandleIntent.
        return START_STICKY;
    }

}
