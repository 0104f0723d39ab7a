/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game), which no registry serves.
 * The phone's display light: prints whether it would be switched on or off.
 */
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {
        System.out.println("Light: on");
    }

    public static void setLightOff() {
        System.out.println("Light: off");
    }
}
