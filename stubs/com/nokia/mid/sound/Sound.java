/*
 * Stand-in for the Nokia UI API's Sound: the phone's tone player is a device, so this one only
 * takes the tone data and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("no tone data");
        }
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
