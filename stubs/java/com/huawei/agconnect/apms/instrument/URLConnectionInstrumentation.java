// Stand-in for Huawei APM's URL connection monitoring (a host service, not served).
// Monitoring only: the connection is handed back unchanged.
package com.huawei.agconnect.apms.instrument;

import java.net.URLConnection;

public class URLConnectionInstrumentation {
    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
