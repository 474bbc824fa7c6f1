/*
 * Runs a UDP client on its own thread that joins a conference session on one server address and
 * port, then passes incoming packets to a MessageListener. run first sends a Connect request every
 * two seconds until the server answers Connect with Ok. It then starts the listener's audio and
 * video receivers and blocks on receive with no timeout, dispatching each packet by its opcode.
 * Outgoing packets from any thread go through sendMessage, which frames the payload with a header
 * byte and, for binary kinds, a 3-byte length. shutdown sends Close and closes the shared socket,
 * which ends the blocking receive.
 */
package tr.com.elrelix.etkinlik.helper.videoconf;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Scanner;

import tr.com.elrelix.etkinlik.helper.websocket.OpCode;

public class ClientThread extends Thread {
    private final static String TAG = "UDP Client";
    protected final Object threadLock = new Object();

    private final Context ctx;

    private String message;
    private boolean initialized = false;

    private InetAddress serviceInetAddress;
    private final  int servicePort;

    private DatagramSocket clientSocket;
    private MessageListener listener;

    private String conferenceCompleteSessionIdentifier;

    public ClientThread(Context ctx, String conferenceName, String memberId, String clientTag, String serviceAddress, int servicePort) throws SocketException, UnknownHostException {
        super("ClientThread");
        this.ctx = ctx;

        // Name, member and tag joined by colons, e.g. conf1:42:phone; this string is the payload
        // of both the Connect and the Close request.
        conferenceCompleteSessionIdentifier = conferenceName + ":" + memberId + ":" + clientTag;

        serviceInetAddress = InetAddress.getByName(serviceAddress);
        // An unbound DatagramSocket gets a local port chosen by the system, and the server's
        // replies arrive on that same port.
        clientSocket = new DatagramSocket();
        this.servicePort = servicePort;
    }

    public DatagramSocket getClientSocket() {
        return clientSocket;
    }

    public void shutdown() {
        try {
            // Close must go out before the socket is closed, because sendMessage uses this socket;
            // a failed send is only printed, so the socket is still closed.
            sendMessage(OpCode.Close, conferenceCompleteSessionIdentifier);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Closing the socket makes a receive blocked in run throw, which ends its loop.
        clientSocket.close();
        this.interrupt();
    }

    /**
     * Holds the 3-byte length field read from a packet and a copy of the bytes after it; the two
     * can differ, since the copy size comes from the datagram length.
     */
    private class Data {
        int length;
        byte[] bytes;

        public Data(int length, byte[] bytes) {
            this.length = length;
            this.bytes = bytes;
        }
    }

    @Override
    public void run() {
        Log.i(TAG, "Client Started, Listening for Input (" + conferenceCompleteSessionIdentifier + ") ...");



        try {
            // With a 2-second timeout, receive throws SocketTimeoutException, an IOException
            // caught inside the loop, so Connect is sent again after each silent interval.
            clientSocket.setSoTimeout(2000);
            // Only a Connect reply leaves this loop; a short packet or any other opcode goes round
            // again and resends Connect.
            while (!initialized) {
                sendMessage(OpCode.Connect, conferenceCompleteSessionIdentifier);

                try {
                    byte[] buffer = new byte[1024 * 8];
                    DatagramPacket packetReceived = new DatagramPacket(buffer, buffer.length);
                    clientSocket.receive(packetReceived);


                    int offset = packetReceived.getOffset();
                    int lengthReceived = packetReceived.getLength();
                    if (lengthReceived < 5) { // 2 header bytes + 3 bytes data length
                        Log.d(TAG, "Ignoring short packet (" + lengthReceived + " bytes)");
                        continue;
                    }

                    byte firsByte = buffer[offset];
                    // Bit 7 marks a final frame, bit 6 says the second byte carries cc, and the
                    // low six bits give the opcode; e.g. 0x45 gives hasCC true and opcode 5,
                    // BinaryImage.
                    boolean finalFrame = (firsByte & 0x80) == 0x80;
                    boolean hasCC = (firsByte & 0x40) == 0x40;

                    // gathering opcode from the first byte of the package
                    OpCode opCode = getOpCode((byte) ((firsByte & 0x3F)));

                    // current client reading conference code for only entities, which know the cc ownership
                    Integer cc = 0;
                    // Casting a byte sign-extends, so cc ranges from -128 to 127; a byte 0xC8
                    // gives -56.
                    if (hasCC) cc = (int) buffer[offset + 1];

                    // Two bytes are dropped whether or not hasCC is set.
                    int readByteCount = lengthReceived - 2; // 2 bytes are reserved for header (firstByte and cc, if exists)

                    // reading data and packet informations
                    Data data = readBinaryData(buffer, offset + 2, readByteCount);

                    // getting string data (may includes binary data, control with opcode code)
                    String messagePackInfo = new String(data.bytes, offset, data.bytes.length, "utf-8");
                    // The delimiter regex is the NUL character, so pathString is the text before
                    // the first NUL, or empty when there is none.
                    Scanner scanner = new Scanner(messagePackInfo);
                    scanner.useDelimiter("\\0000");
                    String pathString = scanner.hasNext() ? scanner.next() : "";

                    // Any Connect reply ends the loop; only Ok sets initialized, so any other
                    // reply makes run return without entering the receive phase.
                    if (opCode == OpCode.Connect) {
                        if ("Ok".equals(pathString)) {
                            initialized = true;

                            // The listener must be set with setListener before the thread starts,
                            // since it is called here without a null check.
                            listener.startUdpAudioStreamReceiver();
                            listener.startUdpVideoStreamReceiver();
                        } else {
                            Log.d(TAG, "Error: " + pathString);
                        }

                        break;
                    }

                } catch (IOException ie) {
                    Log.e(TAG, "Exception Thrown: " + ie.getLocalizedMessage());
                }
            }

            if (initialized) {
                try {
                    // A timeout of 0 makes receive wait indefinitely; this loop ends only through
                    // an exception, such as the socket being closed by shutdown.
                    clientSocket.setSoTimeout(0);
                    while (true) {
                        // A datagram longer than this 81920-byte buffer is truncated by receive to
                        // the buffer size.
                        byte[] buffer = new byte[81920];
                        DatagramPacket packetReceived = new DatagramPacket(buffer, buffer.length);
                        clientSocket.receive(packetReceived);


                        int offset = packetReceived.getOffset();
                        int lengthReceived = packetReceived.getLength();
                        if (lengthReceived < 5) { // 2 header bytes + 3 bytes data length
                            Log.d(TAG, "Ignoring short packet (" + lengthReceived + " bytes)");
                            continue;
                        }

                        byte firsByte = buffer[offset];
                        boolean finalFrame = (firsByte & 0x80) == 0x80;
                        boolean hasCC = (firsByte & 0x40) == 0x40;

                        // gathering opcode from the first byte of the package
                        OpCode opCode = getOpCode((byte) ((firsByte & 0x3F)));

                        // current client reading conference code for only entities, which know the cc ownership
                        Integer cc = null;
                        // Unlike the connect phase, cc stays null when the flag is absent, so
                        // listeners get null rather than 0.
                        if (hasCC) cc = (int) buffer[offset + 1];

                        int readByteCount = lengthReceived - 2; // 2 bytes are reserved for header (firstByte and cc, if exists)

                        // reading data and packet informations
                        Data data = readBinaryData(buffer, offset + 2, readByteCount);

                        if (opCode == OpCode.Binary) {
                            // Each payload callback receives the copied array from index 0 to its
                            // end, not the 3-byte length field.
                            listener.onStreamReceived(cc, data.bytes, 0, data.bytes.length);
                        } else if (opCode == OpCode.BinaryImage) {
                            listener.onImageReceived(cc, data.bytes, 0, data.bytes.length);
                        } else if (opCode == OpCode.BinaryAudio) {
                            listener.onAudioReceived(cc, data.bytes, 0, data.bytes.length);
                        } else if (opCode == OpCode.Text) {
                            // getting string data (may includes binary data, control with opcode code)
                            String messagePackInfo = new String(data.bytes, offset, data.bytes.length, "utf-8");
                            Scanner scanner = new Scanner(messagePackInfo);
                            scanner.useDelimiter("\\0000");
                            String pathString = scanner.hasNext() ? scanner.next() : "";

                            Log.i(TAG, "Server Message > '" + messagePackInfo + "'");
                            listener.onMessageReceived(cc, messagePackInfo);
                        } else {
                            // Unknown opcodes are logged with at most the first 100 payload bytes.
                            Log.i(TAG, "Server - Unidentified Message Bytes starting > '" + new String(data.bytes, offset, Math.min(100, data.bytes.length), "utf-8") + "'");
                        }
                    }
                } catch (PortUnreachableException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Exception Thrown: " + e.getLocalizedMessage());
                } catch (SocketException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Exception Thrown: " + e.getLocalizedMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Exception Thrown: " + e.getLocalizedMessage());
                }
            }
        } catch (IOException e) {
            // Failures in setSoTimeout or in sending Connect end run here.
            e.printStackTrace();
        }
    }

    /**
     * Reads a 3-byte big-endian unsigned length at offset, then copies the remaining length - 3
     * bytes; e.g. 00 01 02 gives ((0 << 8) + 1) << 8 + 2 = 258. Callers pass at least 3 bytes
     * because packets under 5 bytes are skipped.
     */
    private Data readBinaryData(byte[] buffer, int offset, int length) {
        byte[] data = new byte[length - 3]; // 3 bytes are reserved for data length
        int dataLength = buffer[offset++] & 0xFF;
        dataLength = (dataLength << 8) + (buffer[offset++] & 0xFF);
        dataLength = (dataLength << 8) + (buffer[offset++] & 0xFF);

        System.arraycopy(buffer, offset, data, 0, data.length);
        return new Data(dataLength, data);
    }

    /**
     * Maps fixed numeric codes to OpCode; values without a case (3, 7 and 0xB upward) stay SF.
     * Callers already mask to the low six bits, so left is 0 to 63.
     */
    private OpCode getOpCode(byte aByte) {
        int left = aByte & 0x000000FF;

        OpCode opCode = OpCode.SF;
        switch (left) {
            case 0x0: {
                opCode = OpCode.Continuation;
                Log.d(TAG, getName() + " - Opcode: " + opCode);
                break;
            }
            case 0x1: {
                opCode = OpCode.Text;
                Log.d(TAG, getName() + " - Opcode: " + opCode);
                break;
            }
            case 0x2: {
                opCode = OpCode.Binary;
                Log.d(TAG, getName() + " - Opcode: " + opCode);
                break;
            }
            case 0x4: {
                opCode = OpCode.Connect;
                Log.d(TAG, getName() + " - Opcode: " + opCode);
                break;
            }
            case 0x5: {
                opCode = OpCode.BinaryImage;
                Log.d(TAG, getName() + " - Opcode: " + opCode);
                break;
            }
            case 0x6: {
                opCode = OpCode.BinaryAudio;
                Log.d(TAG, getName() + " - Opcode: " + opCode);
                break;
            }
            case 0x8: {
                opCode = OpCode.Close;
                Log.d(TAG, getName() + " - Opcode: " + opCode);
                break;
            }
            case 0x9: {
                opCode = OpCode.Ping;
                Log.d(TAG, getName() + " - Opcode: " + opCode);
                break;
            }
            case 0xA: {
                opCode = OpCode.Pong;
                Log.d(TAG, getName() + " - Opcode: " + opCode);
                break;
            }
        }
        return opCode;
    }

    public synchronized void sendMessage(OpCode opCode, String message) throws IOException {
        // The string is encoded with the platform default charset.
        byte[] bytes = message.getBytes();
        sendMessage(opCode, bytes, 0, bytes.length);
    }

    /**
     * Both overloads synchronize on this thread object, so sends from several threads go out one
     * at a time.
     */
    public synchronized void sendMessage(OpCode opCode, byte[] messageBytes, int offset, int length) throws IOException {
        int binaryDataInfoLength = (opCode == OpCode.Binary
                || opCode == OpCode.BinaryImage
                || opCode == OpCode.BinaryAudio ? 3 : 0); // 3 bytes for binary data length, following the 1 header byte
        // One header byte plus an optional length field: a 5-byte text gives 6 bytes, a 1000-byte
        // image gives 1004.
        byte[] data = new byte[length + 1 + binaryDataInfoLength];
        System.arraycopy(messageBytes, offset, data, (binaryDataInfoLength + 1), length);

        int o = opCode.ordinal();
        // Bit 7 is always set and the enum ordinal is added, so the code sent depends on the
        // declaration order of OpCode; no cc byte is written.
        int opCodeValue = 0x80 + o;
        byte typeByte = (byte) (opCodeValue & 0xFF);
        data[0] = typeByte;

        if (binaryDataInfoLength > 0) {
            // Big-endian length, e.g. 1000 = 0x0003E8 gives data[1] 0x00, data[2] 0x03, data[3]
            // 0xE8.
            data[3] = (byte) (length & 0xFF);
            data[2] = (byte) ((length >> 8) & 0xFF);
            data[1] = (byte) ((length >> 16) & 0xFF);
        }

        DatagramPacket packetReceived = new DatagramPacket(data, data.length, serviceInetAddress, servicePort);
        clientSocket.send(packetReceived);
    }

    public String getMessage() {
        return message;
    }


    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Must be called before start, since run calls the listener without a null check.
     */
    public void setListener(MessageListener listener) {
        this.listener = listener;
    }
}
