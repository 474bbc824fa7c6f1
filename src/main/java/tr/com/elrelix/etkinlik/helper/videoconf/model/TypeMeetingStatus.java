/*
 * Lists three meeting states: None, Connected and Inactive.
 */
package tr.com.elrelix.etkinlik.helper.videoconf.model;

public enum TypeMeetingStatus {
    None,
    Connected,
    Inactive
}
