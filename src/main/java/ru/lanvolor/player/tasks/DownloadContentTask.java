/*
 * Fetches text from the API servers. The static request tries each domain of
 * PlayerApplication.apiUrl in order and returns the first full answer, decoded as UTF-8, and other
 * tasks call it from their own background threads. Used as an AsyncTask, it requests the path
 * given to execute and, on the main thread, shows the answer as HTML with clickable links in its
 * TextView.
 */
package ru.lanvolor.player.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.lanvolor.player.MainActivity;
import ru.lanvolor.player.PlayerApplication;

public class DownloadContentTask extends AsyncTask<String, Void, String> {

    private TextView textView;

    public DownloadContentTask(TextView textView, PlayerApplication app) {
        this.textView = textView;
    }

    /**
     * The answer at path from the first API server that answers, or null when none does. With
     * form fields (name, value, ...) the request is a POST, as the news request is.
     */
    public static String request(String path, String... form) {
        // A domain is skipped unless MainActivity.isLiveStreamingAvailable accepts it, and any
        // exception while talking to it is logged under DOMAIN before the loop moves on. So null
        // comes back only after every domain failed or was skipped, or when the list is empty.
        for (String domain : PlayerApplication.apiUrl) {
            try {
                if (MainActivity.isLiveStreamingAvailable(domain)) {
                    HttpURLConnection conn = (HttpURLConnection) new URL(domain + path).openConnection();
                    conn.setReadTimeout(5000);
                    conn.setConnectTimeout(5000);
                    if (form.length > 0) {
                        Uri.Builder builder = new Uri.Builder();
                        // Names and values go in pairs, and a trailing name without a value is
                        // dropped, so with three items only the first pair is sent.
                        for (int i = 0; i + 1 < form.length; i += 2)
                            builder.appendQueryParameter(form[i], form[i + 1]);
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        OutputStream os = conn.getOutputStream();
                        os.write(builder.build().getEncodedQuery().getBytes("UTF-8"));
                        os.close();
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                    in.close();
                    Log.i("DOMAIN", domain);
                    return out.toString("UTF-8");
                }
            } catch (Exception e) {
                Log.d("DOMAIN", domain + ": " + e);
            }
        }
        return null;
    }

    @Override
    protected String doInBackground(String... paths) {
        return request(paths[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        // With no answer the text view keeps its current content.
        if (result == null)
            return;
        textView.setText(Html.fromHtml(result));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
