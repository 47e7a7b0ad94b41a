package com.telteren.meetingowl.util.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the newest published version of the app whose package name is given to execute, from
 * the server at BarnService.serverUrl(). The result is null when none could be fetched.
 */
public class AppVersionChecker extends AsyncTask<String, Void, String> {

    private static final String TAG = AppVersionChecker.class.getSimpleName();
    private static final int TIMEOUT_MS = 5000;

    @Override
    protected String doInBackground(String... packageNames) {
        try {
            URL url = new URL(BarnService.serverUrl() + "/apps/"
                    + URLEncoder.encode(packageNames[0], "UTF-8") + "/version");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line = reader.readLine();
                return line == null ? null : line.trim();
            }
        } catch (Exception e) {
            Log.d(TAG, "Could not fetch the latest version: " + e);
            return null;
        }
    }

    /**
     * True when latest is newer than current. The numeric parts of each are compared in order, a
     * missing part counting as 0; "2.5.0 (3)" reads as 2, 5, 0, 3.
     */
    public static boolean compareVersions(String current, String latest) {
        if (current == null || latest == null) {
            return false;
        }
        String[] currentParts = current.trim().split("\\D+");
        String[] latestParts = latest.trim().split("\\D+");
        for (int i = 0; i < Math.max(currentParts.length, latestParts.length); i++) {
            long currentPart = part(currentParts, i);
            long latestPart = part(latestParts, i);
            if (latestPart != currentPart) {
                return latestPart > currentPart;
            }
        }
        return false;
    }

    private static long part(String[] parts, int index) {
        return index < parts.length && !parts[index].isEmpty() ? Long.parseLong(parts[index]) : 0;
    }
}
