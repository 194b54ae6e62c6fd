/*
 * Output object that imiCalculateCalorie fills: body and leg joints, two hands, and a jump flag,
 * all starting at zero or false.
 */
package com.drarelio.api.imiextend;

public class ImiCalorieResult {

    public ImiJoint retBody =  new ImiJoint();
    public ImiJoint retLeftLeg = new ImiJoint();
    public ImiJoint retRightLeg = new ImiJoint();
    public ImiHand retLeftHand = new ImiHand();
    public ImiHand retRightHand = new ImiHand();
    public boolean isJump = false;
}
