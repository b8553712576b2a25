package com.bz.updatedomestic.pluginloader;

/**
 * 接入的sdk的对应参数
 */
public class ExtraParams {
    /**
     * sdk的gameId
     */
    public static String gameId = "YOUR_GAME_ID";
}
