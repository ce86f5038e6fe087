/*
 * Holds one achievement entry parsed from JSON and maps its type string onto AchievementType.
 */
package com.garravel.spinthebottle.models;

import org.json.JSONObject;

public class Achievement {
    public String type;
    public Integer level;
    public Integer progress;
    public Integer left;

    /**
     * Returns null only for a null object; missing keys become "" for type and 0 for the numbers,
     * the fallbacks of optString and optInt.
     */
    public static Achievement optFromJSON(JSONObject response) {
        Achievement item = null;
        if(response != null) {
            item = new Achievement();
            item.type = response.optString("type");
            item.level = response.optInt("level");
            item.progress = response.optInt("progress");
            item.left = response.optInt("left");
        }
        return item;
    }

    public AchievementType getType() {
        // Matching is exact and case-sensitive, so "kisser", "" or any unknown name returns null.
        switch (type) {
            case "Kisser": return AchievementType.Kisser;
            case "Romantic": return AchievementType.Romantic;
            case "Drinker": return AchievementType.Drinker;
            case "Celebrity": return AchievementType.Celebrity;
            case "Royalty": return AchievementType.Royalty;
            default: return null;
        }
    }
}
