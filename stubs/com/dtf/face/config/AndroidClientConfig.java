/*
 * Stand-in for the face SDK's client config, which cannot be had here: the host sets whether
 * the quality model is wanted.
 */
package com.dtf.face.config;

public class AndroidClientConfig {

    private boolean enableQualityConfig;

    public boolean enableQualityConfig() {
        return enableQualityConfig;
    }

    public void setEnableQualityConfig(boolean enableQualityConfig) {
        this.enableQualityConfig = enableQualityConfig;
    }
}
