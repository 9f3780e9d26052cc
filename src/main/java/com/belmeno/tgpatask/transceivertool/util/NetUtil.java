/*
 * Static network helpers for an Android probing tool. They classify the current connection (Wi-Fi,
 * Ethernet, cellular generation, IPv4/IPv6 reachability), find local addresses, resolve host
 * names, and run TCP and UDP send/receive rounds that report per-round timings. Both send methods
 * use generateBytesFromString, so a payload starting with the marker prefix is sent as raw bytes
 * decoded from hex. getUDPSocket keeps a process-wide cache of connected datagram sockets in
 * sSocketMap, and getNetworkProtocol writes the detected IPv6 address into the TransceiverManager
 * singleton. Most methods catch their own errors and report failure through return values (empty,
 * null, "-1", NONE) and logging.
 */
package com.belmeno.tgpatask.transceivertool.util;

import static com.belmeno.tgpatask.transceivertool.constant.ConfigConsts.LOG_TAG;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.model.NetworkData;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetUtil {

    /**
     * The NETWORN_* strings are the labels getNetworkState returns, and it returns no other value.
     */
    private static final String NETWORN_NONE = "NONE";

    private static final String NETWORN_WIFI = "WIFI";

    private static final String NETWORN_ETHERNET = "ETHERNET";

    private static final int NETWORK_TYPE_NR = 20;// API version >=29

    private static final String NETWORN_5G = "5G";

    private static final String NETWORN_4G = "4G";

    private static final String NETWORN_3G = "3G";

    private static final String NETWORN_2G = "2G";

    private static final String NETWORN_MOBILE = "MOBILE";

    /**
     * Results of getNetworkProtocol, chosen from the sum of its IPv4 (1) and IPv6 (10) probe
     * flags.
     */
    private final static String INETNONE = "NONE";

    private final static String INET4 = "INET4";

    private final static String INET6 = "INET6";

    private final static String INET46 = "INET46";

    /**
     * Cache of connected UDP sockets for getUDPSocket, keyed by
     * "localHost:localPort:remoteHost:remotePort". At most one entry remains after a cache miss,
     * because a miss closes and removes every entry before the new socket is added.
     */
    private static ConcurrentHashMap<String, DatagramSocket> sSocketMap = new ConcurrentHashMap<>();

    private static HashSet<String> brandList = new HashSet<String>() {
        {
            add("huawei");
            add("honor");
        }
    };

    /**
     * 将十六进制字符串转换为字节数组
     *
     * @param content
     * @return
     */
    public static byte[] generateBytesFromString(String content) {
        // Each byte needs two hex digits, so input that is shorter than two characters or has odd
        // length yields an empty array instead of a partial one.
        if (content.length() < 2 || content.length() % 2 == 1)
            return new byte[0];
        try {
            // Example: "0aFF" allocates 2 bytes and yields {10, -1}; the cast keeps the low 8 bits
            // of parseInt's 0..255 result, so 0xFF becomes -1.
            ByteBuffer buffer = ByteBuffer.allocate(content.length() / 2);
            for (int i = 0; i < content.length(); i += 2) {
                String byteString = content.charAt(i) + "" + content.charAt(i + 1);
                byte b = (byte) Integer.parseInt(byteString, 16);
                buffer.put(b);
            }
            return buffer.array();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    /**
     * 域名解析
     *
     * @param host
     * @return
     */
    public static ArrayList<String> getIPByLocalDns(String host) {
        // Returns every address the resolver gives for host, as text, in resolver order; if the
        // lookup fails the list stays empty and the error is only logged.
        ArrayList<String> ips = new ArrayList<>();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                ips.add(address.getHostAddress());
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e.toString());
        }
        return ips;
    }

    /**
     * 获取本机IPv4地址
     *
     * @param context
     * @return
     */
    public static String getIPV4Address(Context context) {
        // Only a connected mobile or Wi-Fi active network produces an address; no active network,
        // a disconnected one, or any other type returns null.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // On mobile, the result is the first non-loopback IPv4 address on any interface, in
            // the order NetworkInterface enumerates them.
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                try {
                    Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                    while (networkInterfaces.hasMoreElements()) {
                        NetworkInterface network = networkInterfaces.nextElement();
                        Enumeration<InetAddress> inetAddress = network.getInetAddresses();
                        while (inetAddress.hasMoreElements()) {
                            InetAddress address = inetAddress.nextElement();
                            if (!address.isLoopbackAddress()) {
                                if (address instanceof Inet4Address) {
                                    return address.getHostAddress();
                                }
                            }
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // WifiInfo packs the address into an int with the first octet in the low byte;
                // intIP2StringIP unpacks it.
                int ipAddress = wifiInfo.getIpAddress();
                return intIP2StringIP(ipAddress);
            }
        }
        return null;
    }

    public static InetAddress getIPV4NetAddress(Context context) {
        try {
            // Parses the text from getIPV4Address back into an InetAddress; any exception gives
            // null.
            return InetAddress.getByName(getIPV4Address(context));
        } catch (Exception e) {
            return null;
        }
    }

    public static String getInnerIPAddress() {
        try {
            // Returns the first IPv4 address that is not loopback and whose text starts with
            // neither "127" nor "192", or "" when none qualifies or enumeration fails.
            if (NetworkInterface.getNetworkInterfaces() == null)
                return "";
            for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                 networkInterfaces.hasMoreElements(); ) {
                NetworkInterface network = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddress = network.getInetAddresses();
                while (inetAddress.hasMoreElements()) {
                    InetAddress address = inetAddress.nextElement();
                    if (!address.isLoopbackAddress()) {
                        if (address instanceof Inet4Address) {
                            String ip4Address = address.getHostAddress();
                            if (ip4Address != null && !ip4Address.startsWith("127") && !ip4Address.startsWith("192")) {
                                return ip4Address;
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取网络协议类型
     *
     * @return
     */
    public static String getNetworkProtocol() {
        // Runs an IPv4 probe and then an IPv6 probe on separate sockets; result adds 1 for IPv4
        // and 10 for IPv6, so each combination maps to a distinct value.
        DatagramSocket socket = null;
        int result = 0;
        // ipv4 检测
        try {
            socket = new DatagramSocket();
            // Connecting a UDP socket sends no packets. It only asks the OS for a route, so
            // success means an IPv4 route exists. The probe port is never contacted.
            socket.connect(new InetSocketAddress(ConfigConsts.PROBE_HOST_V4, ConfigConsts.PROBE_UDP_PORT));
            boolean connected = socket.isConnected();
            if (!connected) {
            } else {
                result = 1;
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e.toString());
        } finally {
            if (socket != null) {
                socket.close();
            }
        }

        // ipv6 检测
        socket = null;
        try {
            // A new socket is needed because the IPv4 probe's socket was closed in its finally
            // block.
            socket = new DatagramSocket();
            socket.connect(new InetSocketAddress(ConfigConsts.PROBE_HOST_V6, ConfigConsts.PROBE_UDP_PORT));
            boolean connected = socket.isConnected();
            if (!connected) {
            } else {
                // Example: if both probes connect, result is 1 + 10 = 11 and INET46 is returned.
                result += 10;
                // After connect, the local address is the IPv6 source address the OS chose.
                // Example: "/2001:db8::5:40000" loses its slash, then everything from the last
                // colon (the port), giving "2001:db8::5"; brackets are stripped when the text uses
                // the "[addr]:port" form.
                String ip6 = socket.getLocalSocketAddress().toString().replace("/", "");
                if (ip6.lastIndexOf(":") > 0) {
                    ip6 = ip6.substring(0, ip6.lastIndexOf(":"));
                }
                if (ip6.startsWith("[")) {
                    ip6 = ip6.substring(1);
                }
                if (ip6.endsWith("]")) {
                    ip6 = ip6.substring(0, ip6.length() - 1);
                }
                // Stored only when the IPv6 probe connects, so a failed probe leaves the earlier
                // value in place.
                TransceiverManager.getInstance().localIp6 = ip6;
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e.toString());
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        switch (result) {
            case 1:
                return INET4;
            case 10:
                return INET6;
            case 11:
                return INET46;
            default:
                return INETNONE;
        }
    }

    public static String getNetworkState(Context context) {
        // Checks run in fixed priority: Wi-Fi, then Ethernet, then the 5G hook, then mobile. The
        // first one that is connected or connecting wins; the active network only gates the whole
        // check.
        if (context == null) {
            return NETWORN_NONE;
        }

        try {
            ConnectivityManager connManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager == null) {
                return NETWORN_NONE;
            }

            NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
                return NETWORN_NONE;
            }

            // Wifi
            NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null) {
                NetworkInfo.State state = wifiInfo.getState();
                if (state != null) {
                    if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                        return NETWORN_WIFI;
                    }
                }
            }

            // Ethernet
            NetworkInfo nInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if (nInfo != null) {
                NetworkInfo.State state = nInfo.getState();
                if ((state != null) && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                    return NETWORN_ETHERNET;
                }
            }

            /**处理5G**/
            if (is5GConnected()) return NETWORN_5G;

            // Mobile network
            NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {
                NetworkInfo.State state = networkInfo.getState();
                String strSubTypeName = networkInfo.getSubtypeName();
                if (state != null) {
                    if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                        // The generation comes from the active network's subtype, while the
                        // subtype name used in the default branch comes from the mobile network's
                        // info.
                        switch (activeNetworkInfo.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_NR: {
                                return NETWORN_5G;
                            }
                            case TelephonyManager.NETWORK_TYPE_LTE: {
                                return NETWORN_4G;
                            }
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A: {
                                return NETWORN_3G;
                            }
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN: {
                                return NETWORN_2G;
                            }
                            default: {
                                // Subtypes not listed above count as 3G when their name matches
                                // one of these, ignoring case, and otherwise get the generic
                                // MOBILE label.
                                if ("TD-SCDMA".equalsIgnoreCase(strSubTypeName) ||
                                        "WCDMA".equalsIgnoreCase(strSubTypeName) ||
                                        "CDMA2000".equalsIgnoreCase(strSubTypeName)) {
                                    return NETWORN_3G;
                                }
                                return NETWORN_MOBILE;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the system services falls through to NONE.
            e.printStackTrace();
        }

        return NETWORN_NONE;
    }

    public static DatagramSocket getUDPSocket(String localHost, int localPort,
                                              String remoteHost, int remotePort,
                                              int timeoutMS, boolean useCache) {
        DatagramSocket saveSocket = null;
        // The key joins all four arguments, e.g. localHost "a", localPort 0, remoteHost "b",
        // remotePort 53 give "a:0:b:53". localHost and localPort appear only in the key, since the
        // socket binds to an ephemeral port.
        String socketKey = String.format(Locale.ENGLISH, "%s:%d:%s:%d", localHost,
                localPort, remoteHost, remotePort);
        saveSocket = sSocketMap.get(socketKey);
        // A cached socket is reused only when useCache is set and the socket is still connected.
        if (useCache && saveSocket != null && saveSocket.isConnected()) {
            LogUtil.d(LOG_TAG, "[getUDPSocket]: Use Cache Socket: " + saveSocket
                    + " by key: " + socketKey);
            return saveSocket;
        } else {
            // Clear all cached sockets
            for (String key : sSocketMap.keySet()) {
                DatagramSocket socket = sSocketMap.remove(key);
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        SocketAddress remoteAddress = new InetSocketAddress(remoteHost, remotePort);
        DatagramSocket resultSocket = null;
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // Only timeouts strictly between 10 and 3000 ms are used; any other value, such as 0
            // or 5000, becomes 1500 ms.
            if (timeoutMS > 10 && timeoutMS < 3000) {
                socket.setSoTimeout(timeoutMS);
            } else {
                socket.setSoTimeout(1500);
            }
            // A new socket is never connected, so connect always runs; for UDP it only fixes the
            // peer and sends nothing.
            if (!socket.isConnected())
                socket.connect(remoteAddress);
            resultSocket = socket;
        } catch (Exception e) {
            // On failure the half-made socket is closed and null is returned, so nothing is
            // cached.
            LogUtil.e(LOG_TAG, "send/receive ERROR:" + e.toString());
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // The new socket becomes the only cache entry, because the miss path above emptied the
        // map.
        if (useCache && resultSocket != null && resultSocket.isConnected()) {
            LogUtil.d(LOG_TAG, "[getUDPSocket]: add Cache Socket: " + resultSocket
                    + " for key: " + socketKey);
            sSocketMap.put(socketKey, resultSocket);
        }

        return resultSocket;
    }

    static String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                (ip >> 24 & 0xFF);
    }

    static boolean is5GConnected(){
        // The app context is looked up only so its absence can be logged.
        Context context = TransceiverManager.getInstance().getAppContext();
        if (context == null){
            LogUtil.i(LOG_TAG,"context is null");
        }
        return false;
    }

    /**
     * 检测是否为IPv4
     * @param sender
     * @return
     */
    public static boolean isIPv4(String sender) {
        // 根据字符串长度快速返回
        if (sender.length() < 7 || sender.length() > 15 || "".equals(sender)) {
            return false;
        }

        String regex = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(sender);
        return matcher.find();
    }

    public static ArrayList<String> sendTCPClient(String serverIP, int serverPort,
                                                  int sendCount, String content) {
        // Result layout: element 0 is the connect time in ms, or "-1" alone if connecting fails.
        // Then comes one "sendMs;recvMs" entry per round, or "0;-1" for a failed round. Example
        // with sendCount 2 and one failed read: ["12", "0;3", "0;-1"].
        ArrayList<String> result = new ArrayList<>();
        int connectTimeOut = 1500;
        Socket socket;
        try {
            long connectStart = System.currentTimeMillis();
            socket = new Socket();
            // The same 1500 ms is both the connect timeout and the read timeout, so each read
            // blocks at most that long.
            socket.setSoTimeout(connectTimeOut);
            SocketAddress remoteAddress = new InetSocketAddress(serverIP, serverPort);
            if (!socket.isConnected())
                socket.connect(remoteAddress, connectTimeOut);
            result.add(String.valueOf(System.currentTimeMillis() - connectStart));
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "connect ERROR:" + e.toString());
            result.add("-1");
            return result;
        }

        // 处理数据转化
        byte[] contentByte = content.getBytes();
        // Content starting with "*#9527#" and followed by more characters is decoded as hex, e.g.
        // "*#9527#0aFF" sends bytes 0x0A and 0xFF. Plain text is sent as its default-charset
        // bytes.
        if (content.startsWith("*#9527#") && content.length() > 7) {
            contentByte = generateBytesFromString(content.substring(7));
        }
        // An empty payload is only logged; the rounds below still run with it.
        if (contentByte.length == 0) {
            LogUtil.e(LOG_TAG, "contentBytes generate error");
        }

        OutputStream os = null;
        InputStream is = null;
        // All rounds share one connection; a failed round is recorded and the loop continues on
        // the same socket.
        for (int i = 0; i < sendCount; i++) {
            try {
                long sendTime = System.currentTimeMillis();
                os = socket.getOutputStream();
                os.write(contentByte);
                long sendEnd = System.currentTimeMillis();

                byte[] receiveByte = new byte[1024];
                is = socket.getInputStream();
                // Reads once into a 1024-byte buffer and only times the call; neither the bytes
                // read nor their count is kept.
                is.read(receiveByte);
                long recvEnd = System.currentTimeMillis();
                result.add(String.format(Locale.ENGLISH, "%d;%d", sendEnd - sendTime, recvEnd - sendEnd));
            } catch (Exception e) {
                result.add("0;-1");
                LogUtil.e(LOG_TAG, "send/receive ERROR:" + e.toString());
            }
        }

        // 关闭socket流
        try {
            // Only the most recently obtained streams are closed; closing a socket stream also
            // closes the socket before socket.close() runs.
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static ArrayList<NetworkData> sendUDPClient(String mServerIP, int serverPort,
                                                       int sendCount, String content, int timeoutMS) {
        // Uses a default gap of 10 ms between rounds.
        return sendUDPClient(mServerIP, serverPort, sendCount, content, timeoutMS, 10);
    }


    public static ArrayList<NetworkData> sendUDPClient(String mServerIP, int serverPort,
                                                       int sendCount, String content, int timeoutMS, int delayMS) {
        // Holds one NetworkData per round, in round order, whether the round succeeded or failed.
        ArrayList<NetworkData> netResultList = new ArrayList<>();

        SocketAddress remoteAddress = new InetSocketAddress(mServerIP, serverPort);

        // 处理数据转化
        byte[] contentByte = content.getBytes();
        if (content.startsWith("*#9527#") && content.length() > 7) {
            contentByte = generateBytesFromString(content.substring(7));
        }

        // The send packet and the 1024-byte receive buffer are built once and reused in every
        // round; a longer datagram is cut to the buffer size.
        byte[] receiveByte = new byte[1024];
        DatagramPacket sendPacket = new DatagramPacket(contentByte, contentByte.length);
        DatagramPacket receivePacket = new DatagramPacket(receiveByte, receiveByte.length);

        DatagramSocket socket = null;
        // Each round sleeps delayMS and then opens its own socket, so a late reply to an earlier
        // round reaches a closed socket and is not read here.
        for (int i = 0; i < sendCount; i++) {
            NetworkData netData = new NetworkData();
            netData.mServerIP = mServerIP;
            // Sequence numbers start at 1.
            netData.mSequenceNumber = i + 1;
            try {
                socket = null;
                SystemClock.sleep(delayMS);
                socket = new DatagramSocket();
                socket.setSoTimeout(timeoutMS);
                if (!socket.isConnected()) {
                    // mConnectTime is an absolute wall-clock time in ms, unlike the duration
                    // fields set below.
                    netData.mConnectTime = System.currentTimeMillis();
                    socket.connect(remoteAddress);
                }

                long sendTime = System.currentTimeMillis();
                socket.send(sendPacket);
                netData.mSendTime = System.currentTimeMillis() - sendTime;

                long recvStart = System.currentTimeMillis();
                // Blocks for up to timeoutMS, where 0 means no limit; a timeout throws and marks
                // the round as failed.
                socket.receive(receivePacket);
                long recvEnd = System.currentTimeMillis();
                netData.mRecvTime = recvEnd - recvStart;
                receiveByte = receivePacket.getData();
                // Reply bytes are decoded with the default charset, limited to the received
                // length.
                netData.mRawContent = new String(receiveByte, 0, receivePacket.getLength());
                // RTT runs from just before send to the end of receive; e.g. a send at 100 and a
                // reply at 142 give 42.
                netData.mRTT = (int) (recvEnd - sendTime);
                netResultList.add(netData);
            } catch (Exception e) {
                // A failed round keeps any timing fields that were set before the error.
                netData.mResult = false;
                netResultList.add(netData);
                LogUtil.e(LOG_TAG, "send/receive ERROR: " + e.toString());
            } finally {
                // Closing in finally frees each round's socket whether the round succeeded or
                // failed.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) { }
                }
            }
        }
        return netResultList;
    }
}
