/*
 * Background service that polls the news API every 15 minutes and posts a notification for each
 * item newer than the last check. onStartCommand (re)starts a Timer whose NewsTimerTask checks the
 * push setting and the quiet hours. It then stores the current time as the last-check timestamp
 * and starts DownloadNewsTask with the previous timestamp. DownloadNewsTask POSTs the saved city
 * to each API domain in turn, parses the XML reply, and calls sendNotification for items whose
 * time is at or after that timestamp. If nothing could be fetched, the old timestamp is put back,
 * so the missed interval is checked again.
 */
package ru.lanvolor.player.news;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.lanvolor.player.MainActivity;
import ru.lanvolor.player.PlayerApplication;
import ru.lanvolor.player.R;

public class NewsService extends Service {

    /**
     * Path appended to each API domain for the news list.
     */
    private static String serviceUrl = "/api/news";

    /**
     * One polling tick, run on the Timer's thread.
     */
    private class NewsTimerTask extends TimerTask {
        public void run() {
            // The "push" preference defaults to true, so polling runs unless it has been turned
            // off.
            if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("push", true)) {
                return;
            }

            Calendar c = Calendar.getInstance();
            // Checks only run from 08:00 to 21:59. At 07:59 the hour is 7, so the tick is skipped.
            if (c.get(Calendar.HOUR_OF_DAY) >= 22 || c.get(Calendar.HOUR_OF_DAY) <= 7) {
                return;
            }

            long lastTs = ((PlayerApplication) getApplication()).appSettings.getLong(NewsService.APP_PREFERENCES_LAST_NEWS, 0);
            // On the first check, with no stored timestamp, the window starts 15 minutes ago,
            // matching the timer period.
            if (lastTs == 0) {
                lastTs = System.currentTimeMillis() - 1000 * 15 * 60;
            }

            c.setTimeInMillis(lastTs);

            SharedPreferences.Editor editor = ((PlayerApplication)getApplication()).appSettings.edit();
            // The new timestamp is saved before the download, so the next tick's window starts
            // here. onPostExecute restores lastTs if this fetch fails.
            editor.putLong(NewsService.APP_PREFERENCES_LAST_NEWS, System.currentTimeMillis());
            editor.apply();

            Log.i("CHECK_NEWS", Long.toString(lastTs / 1000));

            new DownloadNewsTask(lastTs).execute(((PlayerApplication) getApplication()));
        }
    }

    public Timer newsTimer;
    NotificationManager nm;

    /**
     * Settings key holding the last check time in milliseconds.
     */
    public static final String APP_PREFERENCES_LAST_NEWS = "last_news_timestamp";

    @Override
    public void onCreate() {
        super.onCreate();
        nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels any earlier timer so repeated start commands do not run several polling loops at
        // once.
        if (newsTimer != null)
            newsTimer.cancel();
        newsTimer = new Timer();
        NewsTimerTask newsTimerTask = new NewsTimerTask();

        // The first tick runs immediately, then one every 15 minutes.
        newsTimer.schedule(newsTimerTask, 0, 1000 * 60 * 15);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (newsTimer != null)
            newsTimer.cancel();
        super.onDestroy();
    }

    /**
     * Posts a notification that opens NewsDetailActivity for the given news id.
     */
    void sendNotification(int id, String title){
        Context context = getApplicationContext();
        Intent notificationIntent = new Intent(context, NewsDetailActivity.class);
        notificationIntent.putExtra("id",Integer.toString(id));
        // The news id is the request code and FLAG_CANCEL_CURRENT is set, so each item gets its
        // own PendingIntent with a fresh "id" extra.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id,  notificationIntent,  PendingIntent.FLAG_CANCEL_CURRENT);
        Resources res = context.getResources();
        Notification.Builder builder = new Notification.Builder(context);

        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.logo_icon))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle("Новость")
                .setContentText(title);
        Notification notification = builder.getNotification();

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The news id is also the notification id, so the same item notified twice replaces the
        // earlier notification.
        notificationManager.notify(id, notification);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Fetches the news list. dt is the start of the window in milliseconds and is also the value
     * restored on failure.
     */
    private class DownloadNewsTask extends AsyncTask<PlayerApplication, Void, Document> {
        private long dt;
        DownloadNewsTask(long dt) {
            this.dt = dt;
        }
        @Override
        protected Document doInBackground(PlayerApplication... apps) {
            Document doc;
            // The city comes from the application settings and defaults to an empty string. It is
            // sent as a form-encoded POST body such as "city=...".
            String city = apps[0].appSettings.getString(MainActivity.APP_PREFERENCES_CITY, "");
            // Each domain is tried in order. The first one that is available and returns parseable
            // XML ends the loop, and any exception moves on to the next domain.
            for (String domain: PlayerApplication.apiUrl) {
                try {
                    if (MainActivity.isLiveStreamingAvailable(domain)) {
                        URL url = new URL(domain + NewsService.serviceUrl);

                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // Uses 5-second connect and read timeouts per domain.
                        conn.setReadTimeout(5000 );
                        conn.setConnectTimeout(5000 );
                        conn.setRequestMethod("POST" );
                        conn.setDoInput(true);
                        conn.setDoOutput(true);

                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("city", city);

                        String query = builder.build().getEncodedQuery();
                        OutputStream os = conn.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(os, "UTF-8"));
                        writer.write(query);
                        writer.flush();
                        writer.close();
                        os.close();
                        conn.connect();
                        // Reads the whole response into a string before parsing.
                        BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line = null;

                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        reader.close();
                        conn.disconnect();
                        Log.i("DOMAIN", domain);
                        String result = sb.toString();
                        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(result)));
                        doc.getDocumentElement().normalize();
                        return doc;
                    }
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Document result){
            if (result == null) {
                // nothing was fetched: the next check covers this interval again
                ((PlayerApplication) getApplication()).appSettings.edit().putLong(NewsService.APP_PREFERENCES_LAST_NEWS, dt).apply();
                return;
            }
            ArrayList<NewsItem> items = new ArrayList<NewsItem>();
            NodeList newsList = result.getElementsByTagName("news-item");

            for (int i = 0; i < newsList.getLength(); i++) {
                Node newsItem = newsList.item(i);
                // The time attribute is in seconds and is scaled to milliseconds. With dt =
                // 1,000,000 ms, an item with time 1000 gives 1,000,000 ms, which is at or after
                // dt, so it is notified.
                long time = Long.valueOf(newsItem.getAttributes().getNamedItem("time").getNodeValue()) * 1000;
                // Items exactly at dt are included. The next window starts when the current tick
                // began.
                if (time >= dt) {
                    NewsService.this.sendNotification(Integer.valueOf(newsItem.getAttributes().getNamedItem("id").getNodeValue()),
                                                        ((Element) newsItem)
                                                        .getElementsByTagName("name")
                                                        .item(0)
                                                        .getChildNodes()
                                                        .item(0)
                                                        .getNodeValue());

                    Log.i("NOTIFY_NEWS",
                            newsItem.getAttributes().getNamedItem("id").getNodeValue() + " - " +
                            newsItem.getAttributes().getNamedItem("time").getNodeValue() + " >= " +
                            Long.toString(dt/1000) + ": " +
                            ((Element) newsItem)
                                    .getElementsByTagName("name")
                                    .item(0)
                                    .getChildNodes()
                                    .item(0)
                                    .getNodeValue()
                    );
                }

            }
        }
    }
}
