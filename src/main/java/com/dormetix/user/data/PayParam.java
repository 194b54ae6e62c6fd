/*
 * Groups four strings for a payment request: app channel, player id, product number and merchant
 * id. They are public fields and can be parcelled. The constructor, writeToParcel and the Parcel
 * constructor all use that same field order.
 */
package com.dormetix.user.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PayParam implements Parcelable {
    public String appChannel;
    public String playerId;
    public String productNo;
    public String mchId;

    public PayParam(String appChannel, String playerId, String productNo, String mchId) {
        this.appChannel = appChannel;
        this.playerId = playerId;
        this.productNo = productNo;
        this.mchId = mchId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.appChannel);
        dest.writeString(this.playerId);
        dest.writeString(this.productNo);
        dest.writeString(this.mchId);
    }

    /**
     * Reads the four strings in the order writeToParcel wrote them; a null field written there
     * comes back as null.
     */
    protected PayParam(Parcel in) {
        this.appChannel = in.readString();
        this.playerId = in.readString();
        this.productNo = in.readString();
        this.mchId = in.readString();

    }

    public static final Parcelable.Creator<PayParam> CREATOR = new Parcelable.Creator<PayParam>() {
        @Override
        public PayParam createFromParcel(Parcel source) {
            return new PayParam(source);
        }

        @Override
        public PayParam[] newArray(int size) {
            return new PayParam[size];
        }
    };
}
