/*
 * Callbacks that the UDP client thread invokes: starting audio and video receivers after a
 * successful connect, and delivering each payload by opcode with an optional cc.
 */
package tr.com.elrelix.etkinlik.helper.videoconf;

public interface MessageListener {
    void onMessageReceived(Integer cc, String message);

    void startUdpVideoStreamReceiver();

    void startUdpAudioStreamReceiver();

    void onStreamReceived(Integer cc, byte[] bytes, int offset, int length);

    void onImageReceived(Integer cc, byte[] bytes, int offset, int length);

    void onAudioReceived(Integer cc, byte[] bytes, int offset, int length);
}
