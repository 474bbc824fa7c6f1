package tr.com.elrelix.etkinlik.firebase;

/**
 * One row of the test message list: a text, or a photo when photoUrl is set.
 */
public class FriendlyMessage {

    private String text;
    private String name;
    private String photoUrl;

    public FriendlyMessage(String text, String name, String photoUrl) {
        this.text = text;
        this.name = name;
        this.photoUrl = photoUrl;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }
}
