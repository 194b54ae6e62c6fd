// Stand-in for Huawei APM's trace manager (a host service, not served). Monitoring only: does nothing.
package com.huawei.agconnect.apms.instrument;

public class TraceManager {
    public static void startActivityTrace(String name) {}
}
