// Stand-in for Firebase Remote Config, which is not served here. The defaults come from an XML
// resource in the defaultsMap form. fetch reads key=value lines from the URL that the system
// property "remoteconfig.url" names, and fails when none is set or it cannot be read, as the real
// fetch does offline. activate makes the fetched values the ones returned.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {

    public static final String URL_PROPERTY = "remoteconfig.url";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Properties fetched;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public synchronized Task<Void> setDefaultsAsync(int resourceId) {
        XmlResourceParser parser = application().getResources().getXml(resourceId);
        try {
            String tag = null, key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG)
                    tag = parser.getName();
                else if (event == XmlPullParser.END_TAG)
                    tag = null;
                else if (event == XmlPullParser.TEXT && "key".equals(tag))
                    key = parser.getText().trim();
                else if (event == XmlPullParser.TEXT && "value".equals(tag))
                    defaults.put(key, parser.getText().trim());
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        } finally {
            parser.close();
        }
        return Tasks.forResult(null);
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null)
            value = defaults.get(key);
        return value == null ? "" : value;
    }

    /**
     * Only true, in any case, parses as true here. The real getBoolean also accepts values such as
     * 1, yes and on.
     */
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    /**
     * The interval is ignored, so every call reads the URL again, while the real fetch serves
     * cached values within it.
     */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, () -> {
            String url = System.getProperty(URL_PROPERTY);
            if (url == null)
                throw new IOException("no remote config URL in " + URL_PROPERTY);
            Properties values = new Properties();
            try (InputStream in = new URL(url).openStream()) {
                values.load(in);
            }
            synchronized (this) {
                fetched = values;
            }
            return null;
        });
    }

    public synchronized Task<Boolean> activate() {
        if (fetched == null)
            return Tasks.forResult(false);
        for (String key : fetched.stringPropertyNames())
            active.put(key, fetched.getProperty(key));
        fetched = null;
        return Tasks.forResult(true);
    }

    // The application that this process runs, on a device as under Robolectric.
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
