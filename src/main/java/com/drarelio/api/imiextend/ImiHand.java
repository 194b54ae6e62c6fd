/*
 * Per-hand result: the hand's joint values plus a wave flag, false by default.
 */
package com.drarelio.api.imiextend;

public class ImiHand {

    public ImiJoint hand = new ImiJoint();
    public boolean isWave = false;
}
