/*
 * Carries a payment result: the amount, the app, payment and third-party order numbers, and the
 * success time, all as strings, plus an integer status. It is Parcelable, and writeToParcel and
 * the Parcel constructor must keep the same six-field order.
 */
package com.dormetix.user.data;

import android.os.Parcel;
import android.os.Parcelable;

public class JXPayResult implements Parcelable {

    // 支付金额
    private String amount;
    // 支付结果状态
    public int status;
    // 应用订单号
    private String appOrderNo;
    // 支付订单号
    private String payOrderId;
    // 第三方支付订单号
    private String thirdPayOrderNo;
    // 订单支付时间
    private String paySuccTime;

    /**
     * Returns this so a caller can create and mark a result in one expression, for example new
     * JXPayResult().setStatus(s).
     */
    public JXPayResult setStatus(int status) {
        this.status = status;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.amount);
        dest.writeInt(this.status);
        dest.writeString(this.appOrderNo);
        dest.writeString(this.payOrderId);
        dest.writeString(this.thirdPayOrderNo);
        dest.writeString(this.paySuccTime);
    }

    public JXPayResult() {
    }

    protected JXPayResult(Parcel in) {
        this.amount = in.readString();
        this.status = in.readInt();
        this.appOrderNo = in.readString();
        this.payOrderId = in.readString();
        this.thirdPayOrderNo = in.readString();
        this.paySuccTime = in.readString();
    }

    public static final Parcelable.Creator<JXPayResult> CREATOR = new Parcelable.Creator<JXPayResult>() {
        @Override
        public JXPayResult createFromParcel(Parcel source) {
            return new JXPayResult(source);
        }

        @Override
        public JXPayResult[] newArray(int size) {
            return new JXPayResult[size];
        }
    };
}
