// Stand-in for ftp4j's FTPDataTransferListener: progress callbacks of FTPClient.upload.
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

    void started();

    /** length: bytes sent since the previous call. */
    void transferred(int length);

    void completed();

    void aborted();

    void failed();
}
