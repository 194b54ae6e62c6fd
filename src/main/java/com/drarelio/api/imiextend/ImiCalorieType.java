/*
 * Lists the body parts whose calorie can be computed; toNative gives the 0 to 4 code that
 * ImiExtend.imiSetCalorieType expects as its int type.
 */
package com.drarelio.api.imiextend;

public enum ImiCalorieType {
    CALORIE_TYPE_BODY(0),             //!< body的热量
    CALORIE_TYPE_LEFT_HAND(1),        //!< 左手的热量
    CALORIE_TYPE_RIGHT_HAND(2),       //!< 右手的热量
    CALORIE_TYPE_LEFT_LEG(3),         //!< 左脚的热量
    CALORIE_TYPE_RIGHT_LEG(4);        //!< 右脚的热量
    private final int value;

    ImiCalorieType(final int newValue) {
        value = newValue;
    }

    public int toNative() { return value; }
}
