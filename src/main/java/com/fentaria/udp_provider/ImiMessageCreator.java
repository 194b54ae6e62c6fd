/*
 * Builds and parses the text messages exchanged with searchers: each kind is a fixed header
 * followed by its value. Each parser checks the header with startsWith and returns the remainder,
 * converted where needed. Parsers return null or COMMON_ERR (-1) when the input is null or carries
 * another header. The boolean parsers map true/false to 1/0.
 */
package com.fentaria.udp_provider;

public class ImiMessageCreator {
    private static final String PORT_HEADER = "drarelio.port:";
    public static String buildFromPort(int port){
        return PORT_HEADER+ port;
    }
    /**
     * Example: "drarelio.port:20000" yields 20000; a suffix that is not an integer makes
     * Integer.parseInt throw NumberFormatException instead of returning COMMON_ERR.
     */
    public static int parseToPort(String port){
        if(port != null && port.startsWith(PORT_HEADER)){
            return Integer.parseInt(port.substring(PORT_HEADER.length()));
        }
        return ImiConst.COMMON_ERR;
    }

    private static final String SN_HEADER = "drarelio.sn:";
    public static String buildFromSN(String sn){
        return SN_HEADER+sn;
    }
    /**
     * Returns the text after "drarelio.sn:", which may be empty; null means the header was not
     * found.
     */
    public static String parseToSN(String sn){
        if(sn != null && sn.startsWith(SN_HEADER)){
            return sn.substring(SN_HEADER.length());
        }
        return null;
    }

    /**
     * Unlike the port and sn headers, this header has no trailing colon, so the JSON body follows
     * it directly, as in "drarelio.joints{...}".
     */
    private static final String JOINTS_HEADER = "drarelio.joints";
    public static String buildFromJoints(String joints){
        return JOINTS_HEADER+joints;
    }
    public static String parseToJoints(String joints){
        if(joints != null && joints.startsWith(JOINTS_HEADER)){
            return joints.substring(JOINTS_HEADER.length());
        }
        return null;
    }

    private static final String PLAYERINFO_HEADER = "drarelio.playerInfo";
    public static String buildFromPlayerInfo(boolean playerInfo){
        return PLAYERINFO_HEADER+playerInfo;
    }
    /**
     * Returns 1 for a suffix of "true" in any letter case and 0 for any other suffix, since
     * Boolean.parseBoolean never throws; returns COMMON_ERR when the header is absent. Example:
     * "drarelio.playerInfotrue" gives 1.
     */
    public static int parseToPlayerInfo(String playerInfo){
        if(playerInfo != null && playerInfo.startsWith(PLAYERINFO_HEADER)){
            return Boolean.parseBoolean(playerInfo.substring(PLAYERINFO_HEADER.length())) ? 1 : 0;
        }
        return ImiConst.COMMON_ERR;
    }

    private static final String CALORIE_HEADER = "drarelio.calorie";
    public static String buildFromCalorie(int calorie){
        return CALORIE_HEADER + calorie;
    }
    public static int parseToCalorie(String calorie){
        if(calorie != null && calorie.startsWith(CALORIE_HEADER)){
            return Integer.parseInt(calorie.substring(CALORIE_HEADER.length()));
        }
        return ImiConst.COMMON_ERR;
    }

    private static final String HEARTBEAT_SEARCHER_HEADER = "drarelio.heartBeatSearcher";
    public static String buildFromHeartBeatSearcher(){
        return HEARTBEAT_SEARCHER_HEADER;
    }
    /**
     * Matches by prefix only, so any text after the header is ignored and the message still counts
     * as a heartbeat.
     */
    public static boolean parseToHeartBeatSearcher(String heartBeat){
        if(heartBeat != null && heartBeat.startsWith(HEARTBEAT_SEARCHER_HEADER)){
            return true;
        }
        return false;
    }

    private static final String HEARTBEAT_PROVIDER_HEADER = "drarelio.heartBeatProvider";
    public static String buildFromHeartBeatProvider(){
        return HEARTBEAT_PROVIDER_HEADER;
    }
    public static boolean parseToHeartBeatProvider(String heartBeat){
        if(heartBeat != null && heartBeat.startsWith(HEARTBEAT_PROVIDER_HEADER)){
            return true;
        }
        return false;
    }

    private static final String ENTER_GAME_HEADER = "drarelio.enterGame";
    public static String buildFromEnterGame(){
        return ENTER_GAME_HEADER;
    }
    public static boolean parseToEnterGame(String enterGame){
        if(enterGame != null && enterGame.startsWith(ENTER_GAME_HEADER)){
            return true;
        }
        return false;
    }

    private static final String EXIT_GAME_HEADER = "drarelio.exitGame";
    public static String buildFromExitGame(){
        return EXIT_GAME_HEADER;
    }
    public static boolean parseToExitGame(String exitGame){
        if(exitGame != null && exitGame.startsWith(EXIT_GAME_HEADER)){
            return true;
        }
        return false;
    }

    private static final String STRENGTHEN_EFFECT_HEADER = "drarelio.strengthenEffect";
    public static String buildFromStrengthenEffect(boolean strengthenEffect){
        return STRENGTHEN_EFFECT_HEADER + strengthenEffect;
    }
    /**
     * Same 1/0/COMMON_ERR mapping as parseToPlayerInfo.
     */
    public static int parseToStrengthenEffect(String strengthenEffect){
        if(strengthenEffect != null && strengthenEffect.startsWith(STRENGTHEN_EFFECT_HEADER)){
            return Boolean.parseBoolean(strengthenEffect.substring(STRENGTHEN_EFFECT_HEADER.length())) ? 1 : 0;
        }
        return ImiConst.COMMON_ERR;
    }

}
