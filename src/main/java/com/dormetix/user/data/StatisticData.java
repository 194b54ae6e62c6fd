/*
 * Holds figures tied to an app id, name and package and a day string: a count, minutes, sport
 * seconds, hand, foot and body distances, hand move counts, jumps and a float energy value. It
 * shares most metric names with DailyStatisticData but is a separate type with its own parcel
 * layout. Its sixteen fields have getters and setters and are parcelled in one fixed order.
 */
package com.dormetix.user.data;

import android.os.Parcel;
import android.os.Parcelable;

public class StatisticData implements Parcelable {
    private int appId;
    private String appName;
    private String pkg;
    private String today;
    private int bodyMoveDistance;
    private int count;
    private int jumpTimes;
    private int lfeetMoveDistance;
    private int lhandMoveDistance;
    private int lhandMoveTimes;
    private int minutes;
    private int rfeetMoveDistance;
    private int rhandMoveDistance;
    private int rhandMoveTimes;
    /**
     * The only float field, so it goes through writeFloat and readFloat while all other numbers
     * use int calls.
     */
    private float sportEnergy;
    private int sportSeconds;

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getToday() {
        return today;
    }

    public void setToday(String today) {
        this.today = today;
    }

    public int getBodyMoveDistance() {
        return bodyMoveDistance;
    }

    public void setBodyMoveDistance(int bodyMoveDistance) {
        this.bodyMoveDistance = bodyMoveDistance;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getJumpTimes() {
        return jumpTimes;
    }

    public void setJumpTimes(int jumpTimes) {
        this.jumpTimes = jumpTimes;
    }

    public int getLfeetMoveDistance() {
        return lfeetMoveDistance;
    }

    public void setLfeetMoveDistance(int lfeetMoveDistance) {
        this.lfeetMoveDistance = lfeetMoveDistance;
    }

    public int getLhandMoveDistance() {
        return lhandMoveDistance;
    }

    public void setLhandMoveDistance(int lhandMoveDistance) {
        this.lhandMoveDistance = lhandMoveDistance;
    }

    public int getLhandMoveTimes() {
        return lhandMoveTimes;
    }

    public void setLhandMoveTimes(int lhandMoveTimes) {
        this.lhandMoveTimes = lhandMoveTimes;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getRfeetMoveDistance() {
        return rfeetMoveDistance;
    }

    public void setRfeetMoveDistance(int rfeetMoveDistance) {
        this.rfeetMoveDistance = rfeetMoveDistance;
    }

    public int getRhandMoveDistance() {
        return rhandMoveDistance;
    }

    public void setRhandMoveDistance(int rhandMoveDistance) {
        this.rhandMoveDistance = rhandMoveDistance;
    }

    public int getRhandMoveTimes() {
        return rhandMoveTimes;
    }

    public void setRhandMoveTimes(int rhandMoveTimes) {
        this.rhandMoveTimes = rhandMoveTimes;
    }

    public float getSportEnergy() {
        return sportEnergy;
    }

    public void setSportEnergy(float sportEnergy) {
        this.sportEnergy = sportEnergy;
    }

    public int getSportSeconds() {
        return sportSeconds;
    }

    public void setSportSeconds(int sportSeconds) {
        this.sportSeconds = sportSeconds;
    }

    /**
     * Returns zero because the parcel holds only primitives and strings, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * After appId and the three strings, the metrics are written in alphabetical field order. The
     * Parcel constructor must read in this same order, because a parcel is read by position and a
     * mismatch shifts values into the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.appId);
        dest.writeString(this.appName);
        dest.writeString(this.pkg);
        dest.writeString(this.today);
        dest.writeInt(this.bodyMoveDistance);
        dest.writeInt(this.count);
        dest.writeInt(this.jumpTimes);
        dest.writeInt(this.lfeetMoveDistance);
        dest.writeInt(this.lhandMoveDistance);
        dest.writeInt(this.lhandMoveTimes);
        dest.writeInt(this.minutes);
        dest.writeInt(this.rfeetMoveDistance);
        dest.writeInt(this.rhandMoveDistance);
        dest.writeInt(this.rhandMoveTimes);
        dest.writeFloat(this.sportEnergy);
        dest.writeInt(this.sportSeconds);
    }

    /**
     * Leaves numbers at zero and the three strings null until setters run.
     */
    public StatisticData() {
    }

    /**
     * Mirrors writeToParcel read for read. A new field must be added at the same position in both
     * places, for example appended after sportSeconds in each.
     */
    protected StatisticData(Parcel in) {
        this.appId = in.readInt();
        this.appName = in.readString();
        this.pkg = in.readString();
        this.today = in.readString();
        this.bodyMoveDistance = in.readInt();
        this.count = in.readInt();
        this.jumpTimes = in.readInt();
        this.lfeetMoveDistance = in.readInt();
        this.lhandMoveDistance = in.readInt();
        this.lhandMoveTimes = in.readInt();
        this.minutes = in.readInt();
        this.rfeetMoveDistance = in.readInt();
        this.rhandMoveDistance = in.readInt();
        this.rhandMoveTimes = in.readInt();
        this.sportEnergy = in.readFloat();
        this.sportSeconds = in.readInt();
    }

    /**
     * The static entry point Android uses to rebuild single instances and arrays of this class
     * from a parcel.
     */
    public static final Creator<StatisticData> CREATOR = new Creator<StatisticData>() {
        @Override
        public StatisticData createFromParcel(Parcel source) {
            return new StatisticData(source);
        }

        @Override
        public StatisticData[] newArray(int size) {
            return new StatisticData[size];
        }
    };
}
