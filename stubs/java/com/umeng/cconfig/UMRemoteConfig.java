// Stand-in for Umeng remote config (a host service, not served). It keeps the settings and the
// defaults resource it is given; no remote values ever arrive.
package com.umeng.cconfig;

public class UMRemoteConfig {
    private static final UMRemoteConfig instance = new UMRemoteConfig();
    private RemoteConfigSettings settings;
    private int defaultsResId;

    public static UMRemoteConfig getInstance() {
        return instance;
    }

    public void setConfigSettings(RemoteConfigSettings settings) {
        this.settings = settings;
    }

    public void setDefaults(int resId) {
        this.defaultsResId = resId;
    }
}
