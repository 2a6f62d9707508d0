/*
 * Holds the fixed 410-byte response to a successful UD login: a 128-byte signature, a 128-byte
 * session key, a 2-byte key buffer length, a 128-byte key and a 24-byte address field. fillBuffer
 * and parse handle these in that one order.
 */
package sse.ngts.common.plugin.csconn.metadata;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.ngts.NgtsConstant;

/**
 * UD通道登录成功后返回的密钥及地址信息
 */
public class LoginSuccessData implements BeNetData, NgtsConstant {

    private static final int ADDRESS_STRG_LEN = 24;

    /**
     * BE 会话密钥进行签名信息
     */
    private byte[] signature = new byte[128];

    /**
     * BE 会话密钥
     */
    private byte[] encSymmKey = new byte[128];

    /**
     * CS 密钥缓存区的长度
     */
    private int asymKeyCsBufLen;

    /**
     * CS 密钥环境信息
     */
    private byte[] encSignCsAsymKey = new byte[128];

    /**
     * CS 监听的BE和CS的TCP/UD会话的IP地址信息
     */
    private byte[] ipAddress = new byte[ADDRESS_STRG_LEN];

    public LoginSuccessData() {
        // do nothing.
    }

    @Override
    public void fillBuffer(ByteBuffer buffer) {
        buffer.put(signature);
        buffer.put(encSymmKey);
        buffer.putShort((short) asymKeyCsBufLen);
        buffer.put(encSignCsAsymKey);
        buffer.put(ipAddress);
    }

    public byte[] getIpAddress() {
        return ipAddress;
    }

    /**
     * The array is kept by reference, not copied; fillBuffer writes its whole length and parse
     * fills its whole length, while length() counts 24 bytes for it.
     */
    public void setIpAddress(byte[] ipaddress) {
        ipAddress = ipaddress;
    }

    @Override
    public int length() {
        // 410 = 128 + 128 + 2 + 128 + 24.
        return 410;
    }

    @Override
    public void parse(ByteBuffer in) {
        in.get(signature);
        in.get(encSymmKey);
        asymKeyCsBufLen = in.getUnsignedShort();
        in.get(encSignCsAsymKey);
        in.get(ipAddress);
    }

    @Override
    public String toString() {
        // Only the first 15 address bytes are decoded, with the default charset, and the other
        // fields are left out.
        return "LoginSuccessData[ipAddress=" + new String(ipAddress, 0, 15) + "]";
    }

}
