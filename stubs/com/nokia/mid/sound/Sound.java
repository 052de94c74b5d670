/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound): the buzzer that plays
 * ringing-tone data is the phone's own, so play prints one line naming the call.
 */
package com.nokia.mid.sound;

public class Sound {

    private byte[] data;
    private int type;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
        System.out.println("Sound.play " + loop + " (" + data.length + " bytes, type " + type + ")");
    }

    public void release() {
        data = null;
    }
}
