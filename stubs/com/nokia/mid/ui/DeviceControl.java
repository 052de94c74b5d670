/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl): the lights and the
 * vibra motor are the phone's own, so each call prints one line naming it.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights " + num + " " + level);
    }

    public static void startVibra(int freq, long duration) {
        System.out.println("DeviceControl.startVibra " + freq + " " + duration);
    }
}
