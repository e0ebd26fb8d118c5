// Stand-in for the evretec terminal SDK's K21GpioController: powers the K21 security processor
// off and on (its power state gates the Transfer link).
package com.evretec.k21gpio;

public class K21GpioController {

    private static boolean powered = true;

    public void K21PowerOff() {
        powered = false;
    }

    public void K21PowerOn() {
        powered = true;
    }

    public static boolean isPowered() {
        return powered;
    }
}
