// Stand-in for ftp4j's FTPException: the server answered a command with a failure reply.
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {

    public FTPException(int code, String message) {
        super(code + " " + message);
    }
}
