/*
 * Keeps one process-wide AndroidClientConfig, set and read through the single shared instance; it
 * is null until set, and volatile so a value set on one thread is seen by others.
 */
package app.face.config;

import com.dtf.face.config.AndroidClientConfig;

/**
 * holds the AndroidClientConfig that the host hands in
 */
public class ClientConfigHolder {

    private static final ClientConfigHolder instance = new ClientConfigHolder();

    private volatile AndroidClientConfig androidClientConfig;

    public static ClientConfigHolder getInstance() {
        return instance;
    }

    public AndroidClientConfig getAndroidClientConfig() {
        return androidClientConfig;
    }

    public void setAndroidClientConfig(AndroidClientConfig androidClientConfig) {
        this.androidClientConfig = androidClientConfig;
    }
}
