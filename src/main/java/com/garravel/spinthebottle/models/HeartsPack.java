/*
 * Describes a purchasable hearts pack with its count, bonus, price, product id and consumed flag,
 * and carries it between components through Android Parcels. getPrefsKey joins a fixed prefix with
 * the product id, so each product gets its own key for its consumed flag.
 */
package com.garravel.spinthebottle.models;

import android.os.Parcel;
import android.os.Parcelable;

public class HeartsPack implements Parcelable {

    /**
     * The factory Android uses to rebuild packs through the private Parcel constructor.
     */
    public static final Creator<HeartsPack> CREATOR = new Creator<HeartsPack>() {
        @Override
        public HeartsPack createFromParcel(Parcel source) {
            return new HeartsPack(source);
        }

        @Override
        public HeartsPack[] newArray(int size) {
            return new HeartsPack[size];
        }
    };

    /**
     * Prefix of the per-product storage key built in getPrefsKey.
     */
    private static final String PREFS_IS_CONSUMED = "is.consumed.prefs.";

    private int count;
    private int bonus;
    private float price;
    private String productId;
    private boolean isConsumed;

    /**
     * Packs built this way have a bonus of 0.
     */
    public HeartsPack(int count, float price, String productId) {
        this(count, 0, price, productId);
    }

    /**
     * isConsumed starts false; only setConsumed or a Parcel can change it.
     */
    public HeartsPack(int count, int bonus, float price, String productId) {
        this.count = count;
        this.bonus = bonus;
        this.price = price;
        this.productId = productId;
    }

    @Override
    public int describeContents() {
        return this.getClass().hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor: count, bonus,
        // price, consumed flag, product id.
        dest.writeInt(this.count);
        dest.writeInt(this.bonus);
        dest.writeFloat(this.price);
        // The boolean goes out as an int, 1 for true and 0 for false.
        dest.writeInt(this.isConsumed ? 1 : 0);
        dest.writeString(this.productId);
    }

    private HeartsPack(Parcel parcel){
        this.count = parcel.readInt();
        this.bonus = parcel.readInt();
        this.price = parcel.readFloat();
        // Any value other than 1 reads back as not consumed.
        this.isConsumed = parcel.readInt() == 1;
        this.productId = parcel.readString();
    }

    public int getCount() {
        return count;
    }

    public int getBonus() {
        return bonus;
    }

    public float getPrice() {
        return price;
    }

    public boolean isConsumed() {
        return isConsumed;
    }

    public void setConsumed(boolean consumed) {
        isConsumed = consumed;
    }

    /**
     * For product id "pack_10" this gives "is.consumed.prefs.pack_10".
     */
    public String getPrefsKey() {
        return PREFS_IS_CONSUMED + this.getProductId();
    }

    public String getProductId() {
        return productId;
    }
}
