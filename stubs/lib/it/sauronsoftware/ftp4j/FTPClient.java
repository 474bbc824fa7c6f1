// Stand-in for ftp4j's FTPClient: the calls the app makes, handed on to commons-net's FTPClient
// (passive mode, as ftp4j uses by default).
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps commons-net's FTPClient in passive mode, turning failure replies into FTPException and
 * malformed replies into FTPIllegalReplyException. upload skips streamOffset bytes, sends REST and
 * STOR, copies the stream in 8 KB chunks while reporting each one to the listener, then reads the
 * closing reply. abortCurrentDataTransfer, called from another thread, closes the shared data
 * stream so that the copy fails and upload throws FTPAbortedException.
 */
public class FTPClient {

    public static final int TYPE_BINARY = 2;

    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    /**
     * Defaults to binary, and any other value is sent as ASCII, unlike ftp4j, whose default
     * TYPE_AUTO picks text or binary from the file's extension.
     */
    private int type = TYPE_BINARY;

    // The running upload's data stream, closed by abortCurrentDataTransfer from another thread.
    private volatile OutputStream dataOut;
    private volatile boolean aborted;
    private volatile boolean sendAbort;

    public String[] connect(String host, int port) throws IOException, FTPIllegalReplyException, FTPException {
        try {
            ftp.connect(host, port);
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        }
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            FTPException e = failure();
            ftp.disconnect();
            throw e;
        }
        ftp.enterLocalPassiveMode();
        return ftp.getReplyStrings();
    }

    public void login(String username, String password) throws IOException, FTPIllegalReplyException, FTPException {
        try {
            if (!ftp.login(username, password)) {
                throw failure();
            }
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        }
    }

    /** Kept here and sent with the next transfer command. */
    public void setType(int type) {
        this.type = type;
    }

    public long fileSize(String path) throws IOException, FTPIllegalReplyException, FTPException {
        try {
            applyType();
            String size = ftp.getSize(path);
            if (size == null) {
                throw failure();
            }
            return Long.parseLong(size.trim());
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        }
    }

    /**
     * Stores the stream as fileName. restartAt is sent as REST (the server writes from that offset),
     * streamOffset bytes of the stream are skipped first. The stream is closed at the end.
     */
    public void upload(String fileName, InputStream inputStream, long restartAt, long streamOffset,
            FTPDataTransferListener listener) throws IOException, FTPIllegalReplyException, FTPException,
            FTPDataTransferException, FTPAbortedException {
        try {
            OutputStream out;
            try {
                long skip = streamOffset;
                while (skip > 0) {
                    long n = inputStream.skip(skip);
                    if (n <= 0) {
                        if (inputStream.read() < 0) {
                            break;
                        }
                        n = 1;
                    }
                    skip -= n;
                }
                applyType();
                ftp.setRestartOffset(restartAt);
                aborted = false;
                out = ftp.storeFileStream(fileName);
                if (out == null) {
                    throw failure();
                }
            } catch (MalformedServerReplyException e) {
                throw new FTPIllegalReplyException(e);
            }
            dataOut = out;
            if (listener != null) {
                listener.started();
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    if (listener != null) {
                        listener.transferred(n);
                    }
                }
                out.close();
            } catch (IOException e) {
                dataOut = null;
                // Read the server's reply to the broken STOR, then send ABOR when it was asked for.
                try {
                    ftp.completePendingCommand();
                    if (aborted && sendAbort) {
                        ftp.abort();
                    }
                } catch (IOException ignored) {
                }
                if (aborted) {
                    if (listener != null) {
                        listener.aborted();
                    }
                    throw new FTPAbortedException();
                }
                if (listener != null) {
                    listener.failed();
                }
                throw new FTPDataTransferException(e);
            }
            dataOut = null;
            try {
                if (!ftp.completePendingCommand()) {
                    if (listener != null) {
                        listener.failed();
                    }
                    throw failure();
                }
            } catch (MalformedServerReplyException e) {
                throw new FTPIllegalReplyException(e);
            }
            if (listener != null) {
                listener.completed();
            }
        } finally {
            dataOut = null;
            inputStream.close();
        }
    }

    /** Stops the running upload by closing its data connection; upload then throws FTPAbortedException. */
    public void abortCurrentDataTransfer(boolean sendAbortCommand) throws IOException, FTPIllegalReplyException {
        OutputStream out = dataOut;
        if (out != null) {
            sendAbort = sendAbortCommand;
            aborted = true;
            out.close();
        }
    }

    public boolean isConnected() {
        return ftp.isConnected();
    }

    public void disconnect(boolean sendQuitCommand) throws IOException, FTPIllegalReplyException, FTPException {
        try {
            if (sendQuitCommand && !ftp.logout()) {
                throw failure();
            }
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        } finally {
            ftp.disconnect();
        }
    }

    private void applyType() throws IOException, FTPException {
        if (!ftp.setFileType(type == TYPE_BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE)) {
            throw failure();
        }
    }

    private FTPException failure() {
        String reply = ftp.getReplyString();
        return new FTPException(ftp.getReplyCode(), reply == null ? null : reply.trim());
    }
}
