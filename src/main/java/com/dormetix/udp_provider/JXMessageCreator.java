/*
 * Builds and parses the text messages exchanged over UDP, where every message is a fixed header
 * string followed directly by its payload. Builders concatenate the header and value, and parsers
 * accept a message only when it starts with the matching header, returning the rest as a string, a
 * number, a 0/1 flag or a boolean. A missing or foreign header is reported as null, COMMON_ERR
 * (-1) or false. Heartbeat and game-state messages carry no payload at all.
 */
package com.dormetix.udp_provider;

public class JXMessageCreator {

    /**
     * Only the port and SN headers end with a colon; the others are joined straight to the value,
     * e.g. buildFromCalorie(120) gives "drarelio.calorie120".
     */
    private static final String PORT_HEADER = "drarelio.port:";
    private static final String SN_HEADER = "drarelio.sn:";
    private static final String JOINTS_HEADER = "drarelio.joints";
    private static final String PLAYERINFO_HEADER = "drarelio.playerInfo";
    private static final String CALORIE_HEADER = "drarelio.calorie";
    private static final String HEARTBEAT_SEARCHER_HEADER = "drarelio.heartBeatSearcher";
    private static final String HEARTBEAT_PROVIDER_HEADER = "drarelio.heartBeatProvider";
    private static final String ENTER_GAME_HEADER = "drarelio.enterGame";
    private static final String EXIT_GAME_HEADER = "drarelio.exitGame";
    private static final String STRENGTHEN_EFFECT_HEADER = "drarelio.strengthenEffect";

    /**
     * 构建 PORT 消息
     */
    public static String buildFromPort(int port) {
        return PORT_HEADER + port;
    }

    /**
     * 解析 PORT 消息
     */
    public static int parseToPort(String message) {
        // Null and foreign messages fall through to COMMON_ERR. A non-numeric payload such as
        // "drarelio.port:x" also gives -1 through the catch, and so does the literal payload "-1",
        // so callers cannot tell them apart. Example: "drarelio.port:20001" parses to 20001.
        if (message != null && message.startsWith(PORT_HEADER)) {
            try {
                return Integer.parseInt(message.substring(PORT_HEADER.length()));
            } catch (NumberFormatException e) {
                return JXConst.COMMON_ERR;
            }
        }
        return JXConst.COMMON_ERR;
    }

    /**
     * 构建 SN 消息
     */
    public static String buildFromSN(String sn) {
        // String concatenation turns a null sn into the payload "null".
        return SN_HEADER + sn;
    }

    /**
     * 解析 SN 消息
     */
    public static String parseToSN(String message) {
        if (message != null && message.startsWith(SN_HEADER)) {
            // Returns an empty string when only the header was sent; null means the header itself
            // was absent.
            return message.substring(SN_HEADER.length());
        }
        return null;
    }

    /**
     * 构建 JOINTS 消息
     */
    public static String buildFromJoints(String message) {
        return JOINTS_HEADER + message;
    }

    /**
     * 解析基础版 JOINTS 消息
     */
    public static String parseToJoints(String message) {
        if (message != null && message.startsWith(JOINTS_HEADER)) {
            return message.substring(JOINTS_HEADER.length());
        }
        return null;
    }

    /**
     * 构建玩家信息
     *
     * @param isPlayer  true：游戏   false：非游戏
     */
    public static String buildFromPlayerInfo(boolean isPlayer) {
        return PLAYERINFO_HEADER + isPlayer;
    }

    /**
     * 解析玩家信息
     *
     * @return    0 或 1
     */
    public static int parseToPlayerInfo(String message) {
        if (message != null && message.startsWith(PLAYERINFO_HEADER)) {
            // Boolean.parseBoolean ignores case and yields false for anything but "true", so
            // "drarelio.playerInfoTRUE" gives 1, while "drarelio.playerInfoyes" or an empty
            // payload gives 0. The result is -1 only when the header is missing.
            return Boolean.parseBoolean(message.substring(PLAYERINFO_HEADER.length())) ? 1 : 0;
        }
        return JXConst.COMMON_ERR;
    }


    /**
     * 构建 卡路里 消息
     */
    public static String buildFromCalorie(int cal) {
        return CALORIE_HEADER + cal;
    }

    /**
     * 解析基础版 卡路里 消息
     */
    public static int parseToCalorie(String message) {
        if (message != null && message.startsWith(CALORIE_HEADER)) {
            try {
                // As with the port, a malformed number and the payload "-1" both come back as -1.
                return Integer.parseInt(message.substring(CALORIE_HEADER.length()));
            } catch (NumberFormatException e) {
                return JXConst.COMMON_ERR;
            }
        }
        return JXConst.COMMON_ERR;
    }

    /**
     * 解析 搜索者 心跳包
     */
    public static boolean parseToHeartBeatSearcher(String message) {
        // This is a prefix match only, so trailing text after the header still counts as a
        // heartbeat.
        if (message != null && message.startsWith(HEARTBEAT_SEARCHER_HEADER)) {
            return true;
        }
        return false;
    }

    /**
     * 解析 服务者 心跳包
     */
    public static boolean parseToHeartBeatProvider(String message) {
        if (message != null && message.startsWith(HEARTBEAT_PROVIDER_HEADER)) {
            return true;
        }
        return false;
    }

    /**
     * 解析 服务者 进入游戏 包
     */
    public static boolean parseToEnterGame(String message) {
        if (message != null && message.startsWith(ENTER_GAME_HEADER)) {
            return true;
        }
        return false;
    }

    /**
     * 解析 服务者 退出游戏 包
     */
    public static boolean parseToExitGame(String message) {
        if (message != null && message.startsWith(EXIT_GAME_HEADER)) {
            return true;
        }
        return false;
    }

    public static String buildFromStrengthenEffect(boolean enable) {
        return STRENGTHEN_EFFECT_HEADER + enable;
    }

    /**
     * 解析 爽爽特效 消息
     *
     * @return       0 或 1
     */
    public static int parseToStrengthenEffect(String message) {
        if (message != null && message.startsWith(STRENGTHEN_EFFECT_HEADER)) {
            // Follows the same 0/1/-1 rule as parseToPlayerInfo.
            return Boolean.parseBoolean(message.substring(STRENGTHEN_EFFECT_HEADER.length())) ? 1 : 0;
        }
        return JXConst.COMMON_ERR;
    }

    /**
     * Payload-free messages are just the bare header, which the matching parseTo method recognizes
     * by prefix.
     */
    public static String buildFromEnterGame() {
        return ENTER_GAME_HEADER;
    }

    public static String buildFromExitGame() {
        return EXIT_GAME_HEADER;
    }

    public static String buildFromHeartBeatProvider() {
        return HEARTBEAT_PROVIDER_HEADER;
    }

    public static String buildFromHeartBeatSearcher() {
        return HEARTBEAT_SEARCHER_HEADER;
    }
}
