/*
 * Bundles the login URL, channel, client id and secret, and device id into one Parcelable object
 * with public fields. The parcel order is login_url, channelID, clientSecret, clientID, deviceID.
 * That order differs from both the field declarations and the constructor, so the writer and the
 * reader must be edited together.
 */
package com.dormetix.user.data;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginParam implements Parcelable {
    public String login_url;
    public String clientSecret;
    public String clientID;
    public String deviceID;

    public String channelID;

    /**
     * Parameter order puts channelID before clientID and clientSecret, unlike the field list, so
     * positional callers must follow this signature rather than the declarations.
     */
    public LoginParam(String login_url, String channelID, String clientID, String clientSecret, String deviceID) {
        this.login_url = login_url;
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.channelID = channelID;
        this.deviceID = deviceID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.login_url);
        dest.writeString(this.channelID);
        dest.writeString(this.clientSecret);
        dest.writeString(this.clientID);
        dest.writeString(this.deviceID);

    }

    protected LoginParam(Parcel in) {
        this.login_url = in.readString();
        this.channelID = in.readString();
        this.clientSecret = in.readString();
        this.clientID = in.readString();
        this.deviceID = in.readString();
    }

    public static final Parcelable.Creator<LoginParam> CREATOR = new Parcelable.Creator<LoginParam>() {
        @Override
        public LoginParam createFromParcel(Parcel source) {
            return new LoginParam(source);
        }

        @Override
        public LoginParam[] newArray(int size) {
            return new LoginParam[size];
        }
    };
}
