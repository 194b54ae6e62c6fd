/*
 * Shared settings: the provider listens on port 20000 and answers searchers on 20001, receive
 * buffers hold 32 KiB, and searchers silent for 8000 ms are dropped.
 */
package com.fentaria.udp_provider;

public class ImiConst {
    public static final int COMMON_PROVIDER_LISTENER_PORT = 20000;
    public static final int COMMON_SEARCHER_LISTENER_PORT = 20001;
    public static final int COMMON_DATA_LEN = 32 * 1024;
    public static final int COMMON_SUCCESS = 0;
    public static final int COMMON_ERR = -1;
    public static final int LOG_TIME = 1000;
    public static final int BEATHEAT_TIME = 1000;
    public static final int LOST_TIME = 8000;
}
