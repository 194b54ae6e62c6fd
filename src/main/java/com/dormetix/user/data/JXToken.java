/*
 * Holds an access token, a refresh token and two integer expiry values, with getters, setters and
 * Parcelable support so they can be passed between Android components. The parcel order is access
 * token, refresh token, then the two expiries, and both the writer and the Parcel constructor must
 * keep it.
 */
package com.dormetix.user.data;

import android.os.Parcel;
import android.os.Parcelable;

public class JXToken implements Parcelable {
    /**
     * If parsed with a default Gson such as the one GlobalGson returns, JSON keys bind to these
     * exact underscore names, so renaming a field changes which key fills it.
     */
    private String access_token;
    private String refresh_token;
    private int token_expire;
    private int refresh_token_expire;


    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public int getToken_expire() {
        return token_expire;
    }

    public void setToken_expire(int token_expire) {
        this.token_expire = token_expire;
    }

    public int getRefresh_token_expire() {
        return refresh_token_expire;
    }

    public void setRefresh_token_expire(int refresh_token_expire) {
        this.refresh_token_expire = refresh_token_expire;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.access_token);
        dest.writeString(this.refresh_token);
        dest.writeInt(this.token_expire);
        dest.writeInt(this.refresh_token_expire);
    }

    public JXToken() {
    }

    /**
     * Reads the two strings before the two ints, matching writeToParcel.
     */
    protected JXToken(Parcel in) {
        this.access_token = in.readString();
        this.refresh_token = in.readString();
        this.token_expire = in.readInt();
        this.refresh_token_expire = in.readInt();
    }

    public static final Parcelable.Creator<JXToken> CREATOR = new Parcelable.Creator<JXToken>() {
        @Override
        public JXToken createFromParcel(Parcel source) {
            return new JXToken(source);
        }

        @Override
        public JXToken[] newArray(int size) {
            return new JXToken[size];
        }
    };
}
