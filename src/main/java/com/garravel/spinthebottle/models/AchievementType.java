/*
 * The five achievement kinds that Achievement.getType maps type names to.
 */
package com.garravel.spinthebottle.models;

public enum AchievementType {
    Kisser,
    Romantic,
    Drinker,
    Celebrity,
    Royalty
}
