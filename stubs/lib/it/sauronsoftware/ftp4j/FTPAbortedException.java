// Stand-in for ftp4j's FTPAbortedException: the transfer was stopped by abortCurrentDataTransfer.
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {

    public FTPAbortedException() {
        super("Data transfer aborted");
    }
}
