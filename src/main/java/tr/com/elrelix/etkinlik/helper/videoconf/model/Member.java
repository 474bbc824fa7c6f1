/*
 * Serializable data holder for one conference member: its id, third-party app and member ids,
 * display name and a TypeMemberStatus, plus UDP and TCP client address and port and the
 * ConferenceSession it is currently in. It has only getters and setters, so every field stays null
 * until it is set, and the no-argument constructor delegates with a null id. Ports are Integer
 * rather than int, so an unset port reads as null, and unboxing it into an int throws
 * NullPointerException.
 */
package tr.com.elrelix.etkinlik.helper.videoconf.model;

import java.io.Serializable;

public class Member implements Serializable {
    private String id;
    private String thirdPartyAppId;
    private String thirdPartyMemberUniqueId;
    private String displayName;

    private TypeMemberStatus status;

    private String udpClientAddress;
    private Integer udpClientPort;

    private String tcpClientAddress;
    private Integer tcpClientPort;

    /**
     * Default Java serialization of a Member also writes this session, so the object set here must
     * itself be serializable.
     */
    private ConferenceSession activeConferenceSession;

    public Member() {
        this(null);
    }

    public Member(String memberId) {
        this.id = memberId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThirdPartyAppId() {
        return thirdPartyAppId;
    }

    public void setThirdPartyAppId(String thirdPartyAppId) {
        this.thirdPartyAppId = thirdPartyAppId;
    }

    public String getThirdPartyMemberUniqueId() {
        return thirdPartyMemberUniqueId;
    }

    public void setThirdPartyMemberUniqueId(String thirdPartyMemberUniqueId) {
        this.thirdPartyMemberUniqueId = thirdPartyMemberUniqueId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public TypeMemberStatus getStatus() {
        return status;
    }

    public void setStatus(TypeMemberStatus status) {
        this.status = status;
    }

    public String getUdpClientAddress() {
        return udpClientAddress;
    }

    public void setUdpClientAddress(String udpClientAddress) {
        this.udpClientAddress = udpClientAddress;
    }

    public Integer getUdpClientPort() {
        return udpClientPort;
    }

    public void setUdpClientPort(Integer udpClientPort) {
        this.udpClientPort = udpClientPort;
    }

    public String getTcpClientAddress() {
        return tcpClientAddress;
    }

    public void setTcpClientAddress(String tcpClientAddress) {
        this.tcpClientAddress = tcpClientAddress;
    }

    public Integer getTcpClientPort() {
        return tcpClientPort;
    }

    public void setTcpClientPort(Integer tcpClientPort) {
        this.tcpClientPort = tcpClientPort;
    }

    public ConferenceSession getActiveConferenceSession() {
        return activeConferenceSession;
    }

    public void setActiveConferenceSession(ConferenceSession activeConferenceSession) {
        this.activeConferenceSession = activeConferenceSession;
    }
}
