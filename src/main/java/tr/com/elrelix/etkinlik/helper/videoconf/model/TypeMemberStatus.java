/*
 * Lists three member states: None, Connected and Inactive.
 */
package tr.com.elrelix.etkinlik.helper.videoconf.model;

public enum TypeMemberStatus {
    None,
    Connected,
    Inactive
}
