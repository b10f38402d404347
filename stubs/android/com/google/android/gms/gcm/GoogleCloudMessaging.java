/*
 * Unlike the GCM client library, register ignores senderIds and asks only the configured HTTP
 * server for an id. Pushes then come from polling that server every 200 ms. Any failure while
 * polling ends delivery for good, with no retry.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Stand-in for GCM's device side. register asks the push stand-in (stubs/server/ChatServer) for a
 * registration id; a daemon thread then fetches that id's pushes and hands each one to the app as
 * GCM does: a RECEIVE intent with the push's keys as String extras, given to startService.
 */
public class GoogleCloudMessaging {
    private static final String GCM_URL = "http://gcm.example/gcm";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(GCM_URL + "/register").openConnection();
        connection.setRequestMethod("POST");
        final String regId = read(connection).trim();
        Thread poller = new Thread(new Runnable() {
            @Override
            public void run() {
                poll(regId);
            }
        });
        poller.setDaemon(true);
        poller.start();
        return regId;
    }

    private void poll(String regId) {
        Handler main = new Handler(Looper.getMainLooper());
        while (true) {
            try {
                URL url = new URL(GCM_URL + "/receive?regId=" + URLEncoder.encode(regId, "UTF-8"));
                for (String line : read((HttpURLConnection) url.openConnection()).split("\n")) {
                    if (line.length() > 0) {
                        final Intent intent = new Intent(RECEIVE);
                        intent.setPackage(context.getPackageName());
                        for (String pair : line.split("&")) {
                            String[] keyValue = pair.split("=", 2);
                            intent.putExtra(URLDecoder.decode(keyValue[0], "UTF-8"),
                                    URLDecoder.decode(keyValue[1], "UTF-8"));
                        }
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                context.startService(intent);
                            }
                        });
                    }
                }
                Thread.sleep(200);
            } catch (Exception ex) {
                return;
            }
        }
    }

    private static String read(HttpURLConnection connection) throws IOException {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("GCM answered " + connection.getResponseCode());
        }
        StringBuilder text = new StringBuilder();
        InputStream in = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line; (line = reader.readLine()) != null; ) {
            text.append(line).append('\n');
        }
        reader.close();
        return text.toString();
    }
}
