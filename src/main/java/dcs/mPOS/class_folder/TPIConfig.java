/*
 * Settings for a third-party service, plus static relative paths for login, games, roaming and
 * zeroing a card range.
 */
package dcs.mPOS.class_folder;

public class TPIConfig {

    public Boolean enabled;
    public String url;
    public Boolean useSSL;
    public String token;
    public String hash;
    public String user;
    /**
     * empId is a primitive, so it reads 0 rather than null before it is set.
     */
    public int empId;

    public static String AUTH_ENDPOINT = "login";
    public static String GAME_GETLIST_ENDPOINT =  "games/getGamesFormPos";
    public static String GAME_LOGIN_ENDPOINT = "games/virtualGame/login";
    public static String GAME_PLAY_ENDPOINT = "games/virtualGame/play";
    public static String ROAMING_INIT = "roaming/initRoaming";
    public static String ROAMING_CHECK_TRN = "roaming/getTrnStatus";
    public static String ZERO_CARDS = "pos/zeroCardRange";

}
