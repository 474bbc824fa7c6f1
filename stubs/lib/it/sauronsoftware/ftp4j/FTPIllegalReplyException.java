// Stand-in for ftp4j's FTPIllegalReplyException: the server sent a reply that is not valid FTP.
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {

    public FTPIllegalReplyException(Throwable cause) {
        super(cause);
    }
}
