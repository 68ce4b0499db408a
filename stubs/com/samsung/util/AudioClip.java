// Stand-in for the handset's sound device (a vendor API that is not part of MIDP).
// There is no such device here, so clips play nothing.
package com.samsung.util;

public class AudioClip
{
    public AudioClip(int type, byte[] data, int offset, int length) {
    }

    public void play(int loop, int volume) {
    }

    public void stop() {
    }
}
