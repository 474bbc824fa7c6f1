package tr.com.elrelix.etkinlik.camera;

/**
 * The video capture screen UploaderActivity opens: VideoCapture, which records while the button
 * is held and returns the file Uri with RESULT_OK.
 */
public class VideoEditor extends VideoCapture {
}
