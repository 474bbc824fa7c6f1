package tr.com.elrelix.etkinlik.helper;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.json.JSONResponseAbstract;

public class AlchemyTelnetClient extends Thread {


    public static final String TAG = "TELNET";


    public static final Charset CharSet_UTF8 = Charset.forName("utf-8");

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    AlchemyApplication alchemy;

    public void initialize(AlchemyApplication alc, String host, int port) throws IOException {
        socket = new Socket(host, port);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        alchemy = alc;
        Log.d(TAG, "TELNET BAGLANDI");
    }

    @Override
    public void run() {

        try {

            int read;

            String messageReceived = "";

            Log.d(TAG, "REGISTERING DEVICE");
            registerDevice();
            if (socket.isClosed()) {
                throw new IOException("Device registration failed");
            }
            Log.d(TAG, "DEVICE REGISTERED");

            int failCount = 0;
            for ( ; ; ) {
                messageReceived = "";
                Log.d(TAG, "WAITING STREAM");
                // Messages are terminated by a zero byte
                ByteArrayOutputStream messageBytes = new ByteArrayOutputStream();
                while ((read = inputStream.read()) != -1 && read != 0x0) {

                    messageBytes.write(read);
                }
                messageReceived = getUTF8String(messageBytes.toByteArray(), messageBytes.size());
                if (read == -1) {
                    if (3 < ++failCount) {
                        throw new IOException("Fails with fail count of " + failCount);
                    }
                } else {
                    failCount = 0;

                    if (messageReceived.startsWith("{")) {

                        GsonBuilder gsonBuilder = new GsonBuilder();
                        new GsonGeneralDeserializer(gsonBuilder);
                        Gson gson = gsonBuilder.create();
                        JSONResponse jsonResponse = gson.fromJson(messageReceived, JSONResponse.class);
                        alchemy.addReceivedMessage(jsonResponse.getResult());
                    }
                }

            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "BAGLANTI KOPTU");
            Log.d(TAG, e.getMessage());

        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }


    }


    private StringBuffer readWelcomeMessage(InputStream is) throws IOException {
        StringBuffer buf = new StringBuffer();
        int ch;

        while ((ch = is.read()) >= 0) {
            char chr = (char) ch;
            if (ch == 0x0) {
                break;
            }
            buf.append(chr);
            buf.append(readLine(is));
            buf.append("\r\n");
        }

        return buf;
    }

    private String readLine(InputStream is) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int ch;

        while ((ch = is.read()) >= 0) {

            if (ch == '\r') {
                ch = is.read();

                if (ch == '\n') {
                    return getUTF8String(buf.toByteArray(), buf.toByteArray().length).trim();
                } else {
                    buf.write(ch);
                }
            } else if (ch == '\n') {
                return getUTF8String(buf.toByteArray(), buf.toByteArray().length).trim();
            }

            buf.write(ch);
        }

        throw new IOException("End of stream detected!");
    }


    private String getUTF8String(byte[] b, int sz) {
        return new String(b, 0, sz, CharSet_UTF8);
    }


    public void sendCommand(String cmd) {
        try {
            cmd += "\r\n";
            outputStream.write(cmd.getBytes(CharSet_UTF8));
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public void registerDevice() {
        try {
            String command = "message -registerDevice "
                    + alchemy.getMobileDeviceId()
                    + " -cookie \""
                    + alchemy.getCookie() + "\"\r\n" + "\u0000";
            outputStream.write(command.getBytes(CharSet_UTF8));
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }


    public class JSONResponse extends JSONResponseAbstract<RelationConversation> {

        private RelationConversation result;

        @Override
        public RelationConversation getResult() {
            return result;
        }

        @Override
        public void setResult(RelationConversation result) {
            this.result = result;
        }
    }
}
