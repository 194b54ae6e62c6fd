/*
 * Wraps summary figures together with a list of DailyStatisticData entries: an integer rank, a
 * percentage kept as a string, and nine totals matching the per-day metrics. Values are stored as
 * given; nothing here derives the totals from the list. Parcelling writes the scalars in
 * declaration order and then the list through writeTypedList, which hands each entry to
 * DailyStatisticData. That class's parcel layout is therefore nested inside this one, and changing
 * it changes this format too.
 */
package com.dormetix.user.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class StatisticDataList implements Parcelable {
    private int faceScoreRank;
    private String energyRankPercent;
    private float totalSportEnergy;
    private int totalLhandMoveDistance;
    private int totalRhandMoveDistance;
    private int totalLhandMoveTimes;
    private int totalRhandMoveTimes;
    private int totalLfeetMoveDistance;
    private int totalRfeetMoveDistance;
    private int totalBodyMoveDistance;
    private int totalJumpTimes;
    private List<DailyStatisticData> dailyEnergy;

    public int getFaceScoreRank() {
        return faceScoreRank;
    }

    public void setFaceScoreRank(int faceScoreRank) {
        this.faceScoreRank = faceScoreRank;
    }

    public String getEnergyRankPercent() {
        return energyRankPercent;
    }

    public void setEnergyRankPercent(String energyRankPercent) {
        this.energyRankPercent = energyRankPercent;
    }

    public float getTotalSportEnergy() {
        return totalSportEnergy;
    }

    /**
     * Takes an int and widens it into the float field, so values set here have no fraction; for
     * example, 12 becomes 12.0f, while the getter still returns float.
     */
    public void setTotalSportEnergy(int sportEnergy) {
        this.totalSportEnergy = sportEnergy;
    }

    public int getTotalLhandMoveDistance() {
        return totalLhandMoveDistance;
    }

    public void setTotalLhandMoveDistance(int totalLhandMoveDistance) {
        this.totalLhandMoveDistance = totalLhandMoveDistance;
    }

    public int getTotalRhandMoveDistance() {
        return totalRhandMoveDistance;
    }

    public void setTotalRhandMoveDistance(int totalRhandMoveDistance) {
        this.totalRhandMoveDistance = totalRhandMoveDistance;
    }

    public int getTotalLhandMoveTimes() {
        return totalLhandMoveTimes;
    }

    public void setTotalLhandMoveTimes(int totalLhandMoveTimes) {
        this.totalLhandMoveTimes = totalLhandMoveTimes;
    }

    public int getTotalRhandMoveTimes() {
        return totalRhandMoveTimes;
    }

    public void setTotalRhandMoveTimes(int totalRhandMoveTimes) {
        this.totalRhandMoveTimes = totalRhandMoveTimes;
    }

    public int getTotalLfeetMoveDistance() {
        return totalLfeetMoveDistance;
    }

    public void setTotalLfeetMoveDistance(int totalLfeetMoveDistance) {
        this.totalLfeetMoveDistance = totalLfeetMoveDistance;
    }

    public int getTotalRfeetMoveDistance() {
        return totalRfeetMoveDistance;
    }

    public void setTotalRfeetMoveDistance(int totalRfeetMoveDistance) {
        this.totalRfeetMoveDistance = totalRfeetMoveDistance;
    }

    public int getTotalBodyMoveDistance() {
        return totalBodyMoveDistance;
    }

    public void setTotalBodyMoveDistance(int totalBodyMoveDistance) {
        this.totalBodyMoveDistance = totalBodyMoveDistance;
    }

    public int getTotalJumpTimes() {
        return totalJumpTimes;
    }

    public void setTotalJumpTimes(int totalJumpTimes) {
        this.totalJumpTimes = totalJumpTimes;
    }

    public List<DailyStatisticData> getDailyEnergy() {
        return dailyEnergy;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getDailyEnergy and in the next parcel write.
     */
    public void setDailyEnergy(List<DailyStatisticData> dailyEnergy) {
        this.dailyEnergy = dailyEnergy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.faceScoreRank);
        dest.writeString(this.energyRankPercent);
        dest.writeFloat(this.totalSportEnergy);
        dest.writeInt(this.totalLhandMoveDistance);
        dest.writeInt(this.totalRhandMoveDistance);
        dest.writeInt(this.totalLhandMoveTimes);
        dest.writeInt(this.totalRhandMoveTimes);
        dest.writeInt(this.totalLfeetMoveDistance);
        dest.writeInt(this.totalRfeetMoveDistance);
        dest.writeInt(this.totalBodyMoveDistance);
        dest.writeInt(this.totalJumpTimes);
        // Writes the element count followed by each entry, or -1 for a null list.
        // createTypedArrayList reads -1 back as null, so a null list survives the round trip.
        dest.writeTypedList(this.dailyEnergy);
    }

    public StatisticDataList() {
    }

    /**
     * Ignores this object's own fields and returns a new instance built from the parcel, the same
     * as CREATOR.createFromParcel. The parcel must be positioned at the start of this class's
     * layout.
     */
    public StatisticDataList readFromParcel(Parcel source) {
        return new StatisticDataList(source);
    }

    /**
     * Reads the scalars in write order, then rebuilds the daily list with
     * DailyStatisticData.CREATOR. The list comes last here because it is written last.
     */
    protected StatisticDataList(Parcel in) {
        this.faceScoreRank = in.readInt();
        this.energyRankPercent = in.readString();
        this.totalSportEnergy = in.readFloat();
        this.totalLhandMoveDistance = in.readInt();
        this.totalRhandMoveDistance = in.readInt();
        this.totalLhandMoveTimes = in.readInt();
        this.totalRhandMoveTimes = in.readInt();
        this.totalLfeetMoveDistance = in.readInt();
        this.totalRfeetMoveDistance = in.readInt();
        this.totalBodyMoveDistance = in.readInt();
        this.totalJumpTimes = in.readInt();
        this.dailyEnergy = in.createTypedArrayList(DailyStatisticData.CREATOR);
    }

    /**
     * Android calls createFromParcel when unparcelling a single object and newArray when building
     * typed arrays of this class.
     */
    public static final Creator<StatisticDataList> CREATOR = new Creator<StatisticDataList>() {
        @Override
        public StatisticDataList createFromParcel(Parcel source) {
            return new StatisticDataList(source);
        }

        @Override
        public StatisticDataList[] newArray(int size) {
            return new StatisticDataList[size];
        }
    };
}
