/*
 * Holds one day's movement and energy figures: hand move counts and distances, foot and body
 * distances, jumps, a float energy value, and the day and weekday as strings. Besides getters and
 * setters, it implements Parcelable so instances can cross Android component boundaries.
 * StatisticDataList nests a list of these in its own parcel through CREATOR. writeToParcel and the
 * Parcel constructor must visit the eleven fields in the same order and with the same types,
 * because a parcel carries no field names.
 */
package com.dormetix.user.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DailyStatisticData implements Parcelable{
    private int rhandMoveTimes;
    private int bodyMoveDistance;
    private float sportEnergy;
    private int rhandMoveDistance;
    private int lfeetMoveDistance;
    private int rfeetMoveDistance;
    private String weekday;
    private int lhandMoveTimes;
    private int lhandMoveDistance;
    private String day;
    private int jumpTimes;


    public int getRhandMoveTimes() {
        return rhandMoveTimes;
    }

    public void setRhandMoveTimes(int rhandMoveTimes) {
        this.rhandMoveTimes = rhandMoveTimes;
    }

    public int getBodyMoveDistance() {
        return bodyMoveDistance;
    }

    public void setBodyMoveDistance(int bodyMoveDistance) {
        this.bodyMoveDistance = bodyMoveDistance;
    }

    public float getSportEnergy() {
        return sportEnergy;
    }

    public void setSportEnergy(float sportEnergy) {
        this.sportEnergy = sportEnergy;
    }

    public int getRhandMoveDistance() {
        return rhandMoveDistance;
    }

    public void setRhandMoveDistance(int rhandMoveDistance) {
        this.rhandMoveDistance = rhandMoveDistance;
    }

    public int getLfeetMoveDistance() {
        return lfeetMoveDistance;
    }

    public void setLfeetMoveDistance(int lfeetMoveDistance) {
        this.lfeetMoveDistance = lfeetMoveDistance;
    }

    public int getRfeetMoveDistance() {
        return rfeetMoveDistance;
    }

    public void setRfeetMoveDistance(int rfeetMoveDistance) {
        this.rfeetMoveDistance = rfeetMoveDistance;
    }

    public String getWeekday() {
        return weekday;
    }

    public void setWeekday(String weekday) {
        this.weekday = weekday;
    }

    public int getLhandMoveTimes() {
        return lhandMoveTimes;
    }

    public void setLhandMoveTimes(int lhandMoveTimes) {
        this.lhandMoveTimes = lhandMoveTimes;
    }

    public int getLhandMoveDistance() {
        return lhandMoveDistance;
    }

    public void setLhandMoveDistance(int lhandMoveDistance) {
        this.lhandMoveDistance = lhandMoveDistance;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public int getJumpTimes() {
        return jumpTimes;
    }

    public void setJumpTimes(int jumpTimes) {
        this.jumpTimes = jumpTimes;
    }

    /**
     * Zero means the parcel holds no file descriptors; every field is a primitive or a String.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields go out in a fixed sequence that the Parcel constructor reads back by position.
     * Inserting, removing or moving a line here without the same change there shifts every later
     * value; for example, rhandMoveDistance would receive the bits of the sportEnergy float. Null
     * weekday or day strings are written as null and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.rhandMoveTimes);
        dest.writeInt(this.bodyMoveDistance);
        dest.writeFloat(this.sportEnergy);
        dest.writeInt(this.rhandMoveDistance);
        dest.writeInt(this.lfeetMoveDistance);
        dest.writeInt(this.rfeetMoveDistance);
        dest.writeString(this.weekday);
        dest.writeInt(this.lhandMoveTimes);
        dest.writeInt(this.lhandMoveDistance);
        dest.writeString(this.day);
        dest.writeInt(this.jumpTimes);
    }

    /**
     * Leaves every number at zero and both strings null, for callers that fill the object through
     * setters.
     */
    public DailyStatisticData() {
    }

    /**
     * Rebuilds an instance by reading in exactly the order writeToParcel wrote. It is protected so
     * outside code goes through CREATOR.
     */
    protected DailyStatisticData(Parcel in) {
        this.rhandMoveTimes = in.readInt();
        this.bodyMoveDistance = in.readInt();
        this.sportEnergy = in.readFloat();
        this.rhandMoveDistance = in.readInt();
        this.lfeetMoveDistance = in.readInt();
        this.rfeetMoveDistance = in.readInt();
        this.weekday = in.readString();
        this.lhandMoveTimes = in.readInt();
        this.lhandMoveDistance = in.readInt();
        this.day = in.readString();
        this.jumpTimes = in.readInt();
    }

    /**
     * Android looks up this static field to unparcel the class, and StatisticDataList passes it to
     * createTypedArrayList to rebuild its daily list. newArray only allocates a null-filled array
     * of the given size.
     */
    public static final Creator<DailyStatisticData> CREATOR = new Creator<DailyStatisticData>() {
        @Override
        public DailyStatisticData createFromParcel(Parcel source) {
            return new DailyStatisticData(source);
        }

        @Override
        public DailyStatisticData[] newArray(int size) {
            return new DailyStatisticData[size];
        }
    };
}
