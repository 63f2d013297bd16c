/*
 * Stand-in for the decoder's callbacks: the stream's bytes handed on while pre-recording is on.
 */
package org.MediaPlayer.PlayM4;

public class PlayerCallBack {
    public interface PlayerPreRecordCB {
        void onPreRecord(int port, byte[] data, int size);
    }
}
