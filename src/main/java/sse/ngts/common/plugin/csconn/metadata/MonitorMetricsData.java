/*
 * Encodes and decodes one monitoring report: a 2-byte metrics type, 1-byte content type, 2-byte
 * sequence number, 2-byte total count, 2-byte content length and the content bytes.
 * buildMonitorMetricsData makes an outgoing report that carries all content in one message,
 * sequence 1 of 1. parse reads the header, then allocates the content array from the received
 * length, and length() is 9 plus that length.
 */
package sse.ngts.common.plugin.csconn.metadata;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.ngts.NgtsConstant;
import sse.ngts.common.core.util.HexUtils;

/**
 * 监控数据上报 (metricsType为SoftwareBasicCfgMetric软件基本信息对象)
 * 监测态独有的消息的具体内容
 */
public class MonitorMetricsData implements BeNetData, NgtsConstant {

    /**
     * 监控指标组的组类型
     */
    private int metricsType;

    /**
     * 内容的组编码类型
     */
    private int contentType;

    /**
     * 序列号，按顺序递增,从1开始. 每个监控指标的监控值可能很多，因此需要按序列号顺序发送.
     */
    private int seqNo;

    /**
     * 已发送的数据的总的序列号次数
     */
    private int totalSeqNo;

    /**
     * 监控数据长度
     */
    private int contentLen;

    /**
     * 监控数据
     */
    private byte[] content;

    /**
     * content must be non-null because its length is read at once; the array is stored without
     * copying. Content over 65535 bytes is sent with a truncated length, e.g. 70000 goes out as
     * 4464.
     */
    public static MonitorMetricsData buildMonitorMetricsData(int metricsType,
                                                             int contentType,
                                                             byte[] content) {
        MonitorMetricsData monitorMetricsData = new MonitorMetricsData();
        monitorMetricsData.metricsType = metricsType;
        monitorMetricsData.contentType = contentType;
        /**
         * 序列号及总序列号固定为1，内容整体作为单条消息发送
         */
        monitorMetricsData.seqNo = 1;
        monitorMetricsData.totalSeqNo = 1;
        monitorMetricsData.contentLen = content.length;
        monitorMetricsData.content = content;
        return monitorMetricsData;
    }

    @Override
    public void fillBuffer(ByteBuffer buffer) {
        buffer.putShort((short) metricsType);
        buffer.put((byte) contentType);
        buffer.putShort((short) seqNo);
        buffer.putShort((short) totalSeqNo);
        buffer.putShort((short) contentLen);
        buffer.put(content);
    }

    @Override
    public void parse(ByteBuffer in) {
        metricsType = in.getUnsignedShort();
        // in.get() returns a signed byte, so content types 0x80 to 0xFF parse as negative numbers,
        // e.g. 0xFF becomes -1; fillBuffer writes the same low 8 bits either way.
        contentType = in.get();
        seqNo = in.getUnsignedShort();
        totalSeqNo = in.getUnsignedShort();
        contentLen = in.getUnsignedShort();
        // A received length of zero yields an empty array, so content is never null after parse.
        content = new byte[contentLen];
        in.get(content);
    }

    public int getMetricsType() {
        return metricsType;
    }

    @Override
    public String toString() {
        // Content is shown in hex because it is arbitrary binary data.
        return "MonitorMetricsData[metricsType=" + metricsType + ", contentType=" + contentType
                + ", seqNo=" + seqNo + ", totalSeqNo=" + totalSeqNo + ", contentLen="
                + contentLen + ", content=" + HexUtils.byteArrayToHex(content) + "]";
    }

    @Override
    public int length() {
        // 9 = 2 + 1 + 2 + 2 + 2 bytes of header before the content.
        return 9 + contentLen;
    }

}
