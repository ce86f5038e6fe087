/*
 * Plain holder pairing a sending user, a receiving user and an activity string.
 */
package com.garravel.spinthebottle.models;

public class SPKActivity {
    public SPKUser fromUser;
    public SPKUser toUser;
    public String activity;
}
