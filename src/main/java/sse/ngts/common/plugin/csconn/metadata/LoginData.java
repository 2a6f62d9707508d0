/*
 * Holds the fixed 273-byte login body sent when a UD channel session is set up, along with its two
 * connection status codes. getLoginMsg fills an outgoing instance with the two login names, device
 * type "UD", the first 8 ticket bytes and status CONNECTING, leaving signature and key arrays as
 * allocated. fillBuffer and parse use one field order: three 2-byte values, the 2-byte device
 * type, 8-byte ticket, 128-byte signature, 1-byte buffer length and 128-byte key.
 */
package sse.ngts.common.plugin.csconn.metadata;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.ngts.NgtsConstant;
import sse.ngts.common.core.util.HexUtils;

/**
 * session建立成功，交换密钥信息
 */
public class LoginData implements BeNetData, NgtsConstant {
    /**
     * BE-CS 或 BE-NTGW UD 通道连接
     */
    public static final int CONNECTING = 1;

    /**
     * BE-CS 或 BE-NTGW UD 通道重连
     */
    public static final int RECONNECTING = 2;

    /**
     * A null ticket or one shorter than 8 bytes leaves client_passwd as allocated; a longer ticket
     * contributes only its first 8 bytes.
     */
    public static LoginData getLoginMsg(int csId, int missId, byte[] ticket) {
        LoginData ld = new LoginData();
        ld.server_lognam = csId;
        ld.client_lognam = missId;
        // "UD" gives exactly 2 bytes, which fill the 2-byte device type array.
        System.arraycopy("UD".getBytes(), 0, ld.client_devtyp, 0, 2);
        if (ticket != null && ticket.length >= ld.client_passwd.length)
            System.arraycopy(ticket, 0, ld.client_passwd, 0, 8);
        ld.client_status = LoginData.CONNECTING;
        return ld;
    }

    /**
     * 服务端登陆名
     */
    private int server_lognam;

    /**
     * 客户端登陆名
     */
    private int client_lognam;

    /**
     * BE-CS 或 BE-NTGW UD 通道连接状态,1:CONNECTING,2:RECONNECTING
     */
    private int client_status;

    /**
     * BE的设备类型
     */
    private byte[] client_devtyp = new byte[2];

    /**
     * BE密锁模块的访问验证票据
     */
    private byte[] client_passwd = new byte[8];

    /**
     * 登录消息体签名，对除signature域外的消息体签名
     */
    private byte[] signature = new byte[128];

    /**
     * BE密钥缓存区的长度
     */
    private int asymKeyMissBufLen;

    /**
     * BE的密钥环境信息
     */
    private byte[] encSignMissAsymKey = new byte[128];

    public LoginData() {
        // do nothing.
    }

    @Override
    public void fillBuffer(ByteBuffer buffer) {
        buffer.putShort((short) server_lognam);
        buffer.putShort((short) client_lognam);
        buffer.putShort((short) client_status);
        buffer.put(client_devtyp);
        buffer.put(client_passwd);
        buffer.put(signature);
        // Only one byte is written here, so values above 255 keep their low 8 bits, and parse
        // reads the byte back as 0 to 255.
        buffer.put((byte) asymKeyMissBufLen);
        buffer.put(encSignMissAsymKey);
    }

    @Override
    public int length() {
        // 273 = 2 + 2 + 2 + 2 + 8 + 128 + 1 + 128, the sizes written by fillBuffer.
        return 273;
    }

    @Override
    public void parse(ByteBuffer in) {
        server_lognam = in.getUnsignedShort();
        client_lognam = in.getUnsignedShort();
        client_status = in.getUnsignedShort();
        // Each get(byte[]) fills the whole array, so every fixed field consumes exactly its array
        // size.
        in.get(client_devtyp);
        in.get(client_passwd);
        in.get(signature);
        asymKeyMissBufLen = in.getUnsigned();
        in.get(encSignMissAsymKey);
    }

    @Override
    public String toString() {
        // The ticket is masked and the signature and key arrays are left out of the text.
        return "LoginData[server_lognam=" + server_lognam + ","
                + "client_lognam=" + client_lognam + ","
                + "client_status=" + client_status + ","
                + "client_devtyp=" + HexUtils.byteArrayToHex(client_devtyp) + ","
                + "client_passwd=******]";
    }
}
