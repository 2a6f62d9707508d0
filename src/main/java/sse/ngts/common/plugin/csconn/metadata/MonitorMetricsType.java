/*
 * Encodes and decodes the list of supported metric group types: a 2-byte count followed by one
 * 2-byte type code per group. buildMonitorMetricsType fills the list from every constant of the
 * nested enum and sets the count from the list size. The enum maps numeric type codes back to
 * constants through a holder class whose map is built once, on first lookup.
 */
package sse.ngts.common.plugin.csconn.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.ngts.NgtsConstant;

/**
 * 支持的监控指标组类型
 * 心跳初始发送(metricsType为SoftwareBasicCfgMetric软件基本信息对象)
 * 监测态独有的消息的具体内容
 */
public class MonitorMetricsType implements BeNetData, NgtsConstant {

    /**
     * 监控指标组的组数量
     * 初始为软件基本配置信息描述指标
     */
    private int noGroups;

    /**
     * 监控指标组类型列表
     */
    private List<Integer> metricsTypeList = new ArrayList<>();

    /**
     * With the single enum constant, the result encodes as count 1 and type 0x0001, 4 bytes in
     * all.
     */
    public static MonitorMetricsType buildMonitorMetricsType() {
        MonitorMetricsType monitorMetricsType = new MonitorMetricsType();
        for (MonitorMetricsTypeEnum metricsType : MonitorMetricsTypeEnum.values()) {
            monitorMetricsType.metricsTypeList.add(metricsType.metricsType);
        }
        monitorMetricsType.noGroups = monitorMetricsType.metricsTypeList.size();
        return monitorMetricsType;
    }

    @Override
    public void fillBuffer(ByteBuffer buffer) {
        buffer.putShort((short) noGroups);
        // The loop runs over the list size, while parse and length() go by noGroups; the builder
        // keeps the two equal.
        for (int i = 0; i < metricsTypeList.size(); i++) {
            buffer.putShort(metricsTypeList.get(i).shortValue());
        }
    }

    @Override
    public void parse(ByteBuffer in) {
        // Parsed codes are appended to the existing list, so parsing twice into one instance
        // accumulates entries.
        noGroups = in.getUnsignedShort();
        for (int i = 0; i < noGroups; i++) {
            metricsTypeList.add(in.getUnsignedShort());
        }
    }

    public int getNoGroups() {
        return noGroups;
    }

    public List<Integer> getMetricsTypeList() {
        return metricsTypeList;
    }

    @Override
    public String toString() {
        return "MonitorMetricsType[noGroups=" + noGroups + ",metricsTypeList=" + metricsTypeList + "]";
    }

    @Override
    public int length() {
        // Each group adds 2 bytes after the 2-byte count, e.g. one group gives 4 bytes.
        return 2 + noGroups * 2;
    }

    /**
     * 监控指标枚举,初始可以为软件基本信息描述指标
     */
    public enum MonitorMetricsTypeEnum {

        /**
         * 软件基本配置信息
         */
        SOFTWARE_BASIC_CFG_METRIC(0x0001, (byte) 0x01, "SoftwareBasicCfgMetric");

        private int metricsType;

        /**
         * Carries the content encoding type that goes with this group, 0x01 for the software basic
         * configuration group.
         */
        private byte contentType;

        private String desc;

        MonitorMetricsTypeEnum(int metricsType, byte contentType, String desc) {
            this.metricsType = metricsType;
            this.contentType = contentType;
            this.desc = desc;
        }

        public int getMetricsType() {
            return metricsType;
        }

        public byte getContentType() {
            return contentType;
        }

        /**
         * Returns null for a code with no constant, and for a null argument, since the map has no
         * such key.
         */
        public static MonitorMetricsTypeEnum getMetricsTypeEnum(Integer metricsType) {
            return MonitorMetricsTypeEnumHelper.INSTANCE.monitorMetricsTypeMap.get(metricsType);
        }

        /**
         * The holder is initialized by the JVM on first use, after all enum constants exist, so
         * values() is complete and the map is built once even under concurrent lookups.
         */
        private static class MonitorMetricsTypeEnumHelper {
            static final MonitorMetricsTypeEnumHelper INSTANCE = new MonitorMetricsTypeEnumHelper();

            private Map<Integer, MonitorMetricsTypeEnum> monitorMetricsTypeMap;

            MonitorMetricsTypeEnumHelper() {
                monitorMetricsTypeMap = new HashMap<>();
                for (MonitorMetricsTypeEnum metricsTypeEnum : MonitorMetricsTypeEnum.values()) {
                    monitorMetricsTypeMap.put(metricsTypeEnum.metricsType, metricsTypeEnum);
                }
            }
        }

    }
}
