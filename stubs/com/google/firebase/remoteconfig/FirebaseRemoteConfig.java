// Small working replacement for Firebase Remote Config (not served). Defaults come from the app's
// XML (setDefaults); the server is a local properties file that the system property
// firebase.remoteconfig.file names (no property or no file: the server has no values).
// getLong and getString answer the activated value, else the default.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    public static final String SERVER_FILE_PROPERTY = "firebase.remoteconfig.file";
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Properties activated = new Properties();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Reads a defaultsMap of entry key/value pairs from the app's XML resource.
     */
    public void setDefaults(int resourceId) {
        defaults.clear();
        try (XmlResourceParser parser = application().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    defaults.put(key, parser.getText());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Can not read the remote config defaults", e);
        }
    }

    /**
     * Settings only shape how often the real service is asked; the local file is read on every
     * fetch.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Activates exactly the server's values; the result tells whether they changed.
     */
    public Task<Boolean> fetchAndActivate() {
        Properties fetched = new Properties();
        String path = System.getProperty(SERVER_FILE_PROPERTY);
        if (path != null && new File(path).isFile()) {
            try (Reader reader = new FileReader(path)) {
                fetched.load(reader);
            } catch (IOException e) {
                return Tasks.forException(e);
            }
        }
        boolean changed = !fetched.equals(activated);
        activated.clear();
        activated.putAll(fetched);
        return Tasks.forResult(changed);
    }

    public String getString(String key) {
        return activated.getProperty(key, defaults.getOrDefault(key, ""));
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    // The running app, as the real SDK gets it from its start-up provider.
    private static Context application() throws ReflectiveOperationException {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
