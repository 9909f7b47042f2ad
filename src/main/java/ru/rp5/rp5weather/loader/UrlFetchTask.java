package ru.rp5.rp5weather.loader;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Utility AsyncTask class to load a data from the url.
 */
public class UrlFetchTask extends AsyncTask {

    private URL url;

    /**
     * Creates a task to perform loading a data from the url.
     *
     * @param url the url to load the data from
     */
    public UrlFetchTask(String url) {
        try {
            // A malformed url leaves url null; download then fails inside its try block and
            // returns null.
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            // do nothing
        }
    }

    /**
     * Loads a data from the target url
     * @param url the url
     * @return downloaded data string
     */
    public static String fetchUrl(String url) {
        // Returns "" on timeout, interruption or failure, but null when download itself fails, so
        // callers must check for both.
        String result = "";
        try {
            // get blocks the calling thread for up to 7000 ms; calling this on the main thread
            // freezes the UI for that time.
            result = (String) new UrlFetchTask(url)
                    .execute(new Context[0])
                    .get(7000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    protected String download(Context... args) {
        try {

            HttpURLConnection urlConnection =
                    (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            InputStream is = urlConnection.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            String entry;
            // readLine drops line breaks, so multi-line responses are joined into one line.
            while ((entry = reader.readLine()) != null) {
                sb.append(entry);
            }

            is.close();

            return sb.toString();

        } catch (Exception e) {
            // do nothing
        }
        return null;
    }

    protected void deliver(String json) {
        // Hands the result to AsyncTask's default handling; subclasses override deliver to receive
        // the string on the main thread.
        super.onPostExecute(json);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return download((Context[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliver((String) o);
    }

}
