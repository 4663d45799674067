/*
 * Resolves a tile name, such as "5万" or "红中", to the id of a drawable in this app's package
 * through a fixed name table filled once in a static block. getMahjongImageResource looks the name
 * up, falls back to substring checks for the three dragon tiles, and then asks the package
 * resources for the drawable id. hasMahjongImage only tests that id against 0. The table is
 * private and written only in the static block, so nothing changes between calls.
 */
package com.example.af_flutter_ceshi;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 麻将图片管理器
 * 根据麻将牌名称查找对应的图片资源
 */
public class MahjongImageManager {
    
    /**
     * Keys are exact tile names and values are drawable resource names, not ids, so a value with
     * no matching drawable still yields 0 later from getIdentifier.
     */
    private static final Map<String, String> MAHJONG_NAME_MAP = new HashMap<>();
    
    static {
        // 条子 (bamboo) - 使用mj_数字b格式
        MAHJONG_NAME_MAP.put("1条", "mj_1b");
        MAHJONG_NAME_MAP.put("2条", "mj_2b");
        MAHJONG_NAME_MAP.put("3条", "mj_3b");
        MAHJONG_NAME_MAP.put("4条", "mj_4b");
        MAHJONG_NAME_MAP.put("5条", "mj_5b");
        MAHJONG_NAME_MAP.put("6条", "mj_6b");
        MAHJONG_NAME_MAP.put("7条", "mj_7b");
        MAHJONG_NAME_MAP.put("8条", "mj_8b");
        MAHJONG_NAME_MAP.put("9条", "mj_9b");
        
        // 万子 (character) - 使用mj_数字c格式
        MAHJONG_NAME_MAP.put("1万", "mj_1c");
        MAHJONG_NAME_MAP.put("2万", "mj_2c");
        MAHJONG_NAME_MAP.put("3万", "mj_3c");
        MAHJONG_NAME_MAP.put("4万", "mj_4c");
        MAHJONG_NAME_MAP.put("5万", "mj_5c");
        MAHJONG_NAME_MAP.put("6万", "mj_6c");
        MAHJONG_NAME_MAP.put("7万", "mj_7c");
        MAHJONG_NAME_MAP.put("8万", "mj_8c");
        MAHJONG_NAME_MAP.put("9万", "mj_9c");
        
        // 筒子 (dot) - 使用mj_数字d格式
        MAHJONG_NAME_MAP.put("1筒", "mj_1d");
        MAHJONG_NAME_MAP.put("2筒", "mj_2d");
        MAHJONG_NAME_MAP.put("3筒", "mj_3d");
        MAHJONG_NAME_MAP.put("4筒", "mj_4d");
        MAHJONG_NAME_MAP.put("5筒", "mj_5d");
        MAHJONG_NAME_MAP.put("6筒", "mj_6d");
        MAHJONG_NAME_MAP.put("7筒", "mj_7d");
        MAHJONG_NAME_MAP.put("8筒", "mj_8d");
        MAHJONG_NAME_MAP.put("9筒", "mj_9d");
        
        // 风牌
        MAHJONG_NAME_MAP.put("东", "mj_ew");
        MAHJONG_NAME_MAP.put("南", "mj_sw");
        MAHJONG_NAME_MAP.put("西", "mj_ww");
        MAHJONG_NAME_MAP.put("北", "mj_nw");
        
        // 三元牌 - 使用mj_rd/gd/wd格式
        MAHJONG_NAME_MAP.put("中", "mj_rd");
        MAHJONG_NAME_MAP.put("发", "mj_gd");
        MAHJONG_NAME_MAP.put("白", "mj_wd");
    }
    
    /**
     * 根据麻将牌名称获取对应的图片资源ID
     * @param context 应用上下文
     * @param mahjongName 麻将牌名称（如 "1条", "发", "红中"）
     * @return 图片资源ID，如果未找到返回0
     */
    public static int getMahjongImageResource(Context context, String mahjongName) {
        // Null and "" both return 0 before the map is touched, the same result callers get for
        // unknown names.
        if (mahjongName == null || mahjongName.isEmpty()) {
            return 0;
        }
        
        // Only exact matches hit: "1条 " with a trailing space or "一条" misses the table and goes on
        // to the fallback below.
        String resourceName = MAHJONG_NAME_MAP.get(mahjongName);
        
        // The checks run in order, so a name holding both "红中" and "发财" maps to mj_rd. For
        // example, "红中牌" misses the table, contains "红中" and becomes mj_rd.
        if (resourceName == null) {
            // 兼容三元牌的全称（红中、发财、白板）
            if (mahjongName.contains("红中") || mahjongName.equals("中")) {
                resourceName = "mj_rd";
            } else if (mahjongName.contains("发财") || mahjongName.equals("发")) {
                resourceName = "mj_gd";
            } else if (mahjongName.contains("白板") || mahjongName.equals("白")) {
                resourceName = "mj_wd";
            } else {
                // Any other unmatched name, e.g. "9条x", stops here with 0 and never reaches
                // getIdentifier.
                return 0;
            }
        }
        
        // 通过资源名称获取资源ID
        return context.getResources().getIdentifier(
            resourceName, 
            "drawable", 
            context.getPackageName()
        );
    }
    
    /**
     * 检查麻将牌图片是否存在
     * @param context 应用上下文
     * @param mahjongName 麻将牌名称
     * @return 是否存在对应图片
     */
    public static boolean hasMahjongImage(Context context, String mahjongName) {
        // Runs the full lookup, so it is true only when a drawable id was found: true for "1条",
        // whose mj_1b drawable is listed in R, and false for "" or unknown names.
        return getMahjongImageResource(context, mahjongName) != 0;
    }
}
