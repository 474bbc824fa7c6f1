/*
 * Serializable holder for a push message id and a long check value, both set in the constructor
 * and only read afterwards.
 */
package tr.com.elrelix.telnet.client.helper;

import java.io.Serializable;

public class HeartBeat  implements Serializable {
    private String pushMessageId ;
    private long check;
    public HeartBeat(String id,long check){

        this.pushMessageId = id;
        this.check = check;
    }
    public String getPushMessageId() {
        return pushMessageId;
    }

    public long getCheck(){
        return check;
    }
}
