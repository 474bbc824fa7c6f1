/*
 * Names the two audio output routes: a headset or the speaker.
 */
package tr.com.elrelix.etkinlik.helper.audio;

public enum TypeAudioOut {
	Headset,
	Speaker;
}
