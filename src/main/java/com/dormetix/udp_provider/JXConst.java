/*
 * Shared constants: the receive buffer size in bytes, fixed ports for the provider and searcher
 * sockets, timings in milliseconds, and the -1/0 result codes that parsers compare against.
 */
package com.dormetix.udp_provider;

public class JXConst {

    public static final int COMMON_DATA_LEN = 32 * 1024;//通信最大限制长度

    public static final int COMMON_PROVIDER_LISTENER_PORT = 20000;//服务节点侦听端口
    public static final int COMMON_SEARCHER_LISTENER_PORT = 20001;//搜索节点侦听端口

    public static final int BEATHEAT_TIME = 1000;//心跳包发送时间
    public static final int LOST_TIME = 8000;//丢失时间
    public static final int LOG_TIME = 1000;//日志打印时间

    public static final int COMMON_ERR = -1;//错误
    public static final int COMMON_SUCCESS = 0;//成功


}
