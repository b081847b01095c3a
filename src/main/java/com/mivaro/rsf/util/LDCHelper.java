/*
 * Turns the text of an LDC configuration node into lookup tables and answers routing questions
 * from them. It tells whether an LDC is enabled and which LDC is master for an organization. It
 * also finds which LDC a buyer belongs to, either because a numeric cell falls in a configured
 * range or because the buyer is on a whitelist, for both the yg and yfb variants. All tables are
 * built together into one Content snapshot from a GlobalConfig's raw value and rebuilt whole
 * whenever the node changes, and each query reads the current snapshot once.
 */
package com.mivaro.rsf.util;

import com.mivaro.framework.scm.client.SCMListener;
import com.mivaro.rsf.RSFException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LDC服务管理
 */
public class LDCHelper {
    private static final String LDC_ENABLE_PREFIX = "ldc.enable.";

    private static final String LDC_MASTER_PREFIX = "ldc.master.";

    private static final String YG_BUYER_CELL_LDC_MAPPING_PREFIX = "ldc.ygCellRange.";

    private static final String YG_BUYER_WHITE_LIST_MAPPING_PREFIX = "ldc.ygWhiteList.";

    private static final String YFB_BUYER_CELL_LDC_MAPPING_PREFIX = "ldc.yfbCellRange.";

    private static final String YFB_BUYER_WHITE_LIST_MAPPING_PREFIX = "ldc.yfbWhiteList.";

    public final static String LDC_CONFIG_MD5_KEY = "ldcConfigMd5";

    /**
     * The change listener replaces this as a whole. Because the field is volatile, a reader sees
     * either the old or the new snapshot fully built, never a mix of the two.
     */
    protected volatile Content content;

    /**
     * An inclusive cell interval. A single number n in the config becomes from = to = n.
     */
    public static class Range {
        public int from;

        public int to;

        public Range(int from, int to) {
            this.from = from;
            this.to = to;
        }

    }

    public LDCHelper(GlobalConfig ldcConfig) {
        String value = ldcConfig.getValue();
        this.content = new Content(value);
        ldcConfig.monitor(value, new SCMListener() {

            @Override
            public void execute(String oldValue, String newValue) {
                // If the new text cannot be parsed, for example because a cell is not a number,
                // the Content constructor throws and the previous snapshot stays in use.
                LDCHelper.this.content = new Content(newValue);
            }
        });
    }

    /**
     * 获取ldc是否开启
     * 
     * @param ldc
     * @return
     */
    public boolean getLDCStatus(String ldc) {
        // Unlike the buyer lookups, which return null, this throws. An LDC with no usable
        // ldc.enable.<name> entry raises RSFException instead of defaulting to enabled or
        // disabled.
        Map<String, Boolean> map = this.content.getLdcStatusMap();
        if (map == null) {
            throw new RSFException("Status is empty in ldc.config.");
        }
        Boolean value = map.get(ldc);
        if (value == null) {
            throw new RSFException(ldc + " not config in ldc.config.");
        }
        return value.booleanValue();
    }

    /**
     * 获取ldc的master节点
     * 
     * @param organizationName
     * @return
     */
    public String getMasterLDC(String organizationName) {
        Map<String, String> map = this.content.getMasterLdcMap();
        if (map == null) {
            throw new RSFException("Master ldc is empty in ldc.config.");
        }
        // Keys are the organization part after "ldc.master.". For example, ldc.master.orgA=ldc1
        // makes getMasterLDC("orgA") return "ldc1".
        String value = map.get(organizationName);
        if (StringUtils.isEmpty(value)) {
            throw new RSFException(organizationName + " master ldc not config in ldc.config.");
        }
        return value;
    }

    /**
     * 获取ldc的配置的md5值
     * 
     * @return
     */
    public String getLdcConfigMd5() {
        return this.content.getLdcConfigMd5();
    }

    /**
     * Scans each LDC's ranges and returns the first LDC whose interval contains cell, with both
     * bounds included. With ldc.ygCellRange.A=0-49 and B=50-99, cell 50 gives B and cell 100 gives
     * null. If the ranges of two LDCs overlap, the result depends on ConcurrentHashMap iteration
     * order, which is not defined.
     */
    public String getYgLDC(int cell) {
        Map<String, List<Range>> map = this.content.getYgRangeMap();
        if (map == null) {
            return null;
        }
        for (Map.Entry<String, List<Range>> entry : map.entrySet()) {
            for (Range range : entry.getValue()) {
                if (cell >= range.from && cell <= range.to) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Uses the same range search as getYgLDC, over the ldc.yfbCellRange. entries.
     */
    public String getYfbLDC(int cell) {
        Map<String, List<Range>> map = this.content.getYfbRangeMap();
        if (map == null) {
            return null;
        }
        for (Map.Entry<String, List<Range>> entry : map.entrySet()) {
            for (Range range : entry.getValue()) {
                if (cell >= range.from && cell <= range.to) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Returns the LDC whose whitelist holds exactly this buyer string, or null when none does. If
     * a buyer appears under two LDCs, the result follows the undefined map iteration order.
     */
    public String getYgLDCByWhiteList(String buyer) {
        Map<String, Set<String>> map = this.content.getYgWhiteListMap();
        if (map == null) {
            return null;
        }
        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            if (entry.getValue().contains(buyer)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Uses the same whitelist search as getYgLDCByWhiteList, over the ldc.yfbWhiteList. entries.
     */
    public String getYfbLDCByWhiteList(String buyer) {
        Map<String, Set<String>> map = this.content.getYfbWhiteListMap();
        if (map == null) {
            return null;
        }
        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            if (entry.getValue().contains(buyer)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Maps each LDC to its ranges, taking every key that starts with prefix and using the rest of
     * the key as the LDC name. For example, "ldc.ygCellRange.A" = "1-5,8" yields A -> [1..5],
     * [8..8]. Numbers are trimmed before Integer.valueOf, so a non-numeric part throws
     * NumberFormatException and aborts the whole snapshot.
     */
    private Map<String, List<Range>> parserMapping(Properties properties, final String prefix) {
        Map<String, List<Range>> map = new ConcurrentHashMap<String, List<Range>>();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            // Properties filled by load from text hold only String keys and values, so these casts
            // hold.
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (key.startsWith(prefix)) {
                String ldc = StringUtils.substringAfter(key, prefix);
                List<Range> rangeList = new ArrayList<Range>();
                String[] parts = StringUtils.split(value, ",");
                for (String part : parts) {
                    // Empty parts are skipped instead of being parsed.
                    if (StringUtils.isNotEmpty(part)) {
                        Range range = null;
                        if (StringUtils.contains(part, "-")) {
                            range = new Range(
                                    Integer.valueOf(StringUtils.substringBefore(part, "-").trim()),
                                    Integer.valueOf(StringUtils.substringAfter(part, "-").trim()));
                        } else {
                            range = new Range(Integer.valueOf(part.trim()), Integer.valueOf(part.trim()));
                        }
                        rangeList.add(range);
                    }
                }
                map.put(ldc, rangeList);
            }
        }
        return map;
    }

    /**
     * Values go through Boolean.valueOf, so only a case-insensitive "true" enables an LDC. Keys
     * with an empty value are left out, which later makes getLDCStatus throw for that LDC.
     */
    private Map<String, Boolean> parserLDCStatus(Properties properties, final String prefix) {
        Map<String, Boolean> map = new ConcurrentHashMap<String, Boolean>();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (key.startsWith(prefix)) {
                if (StringUtils.isNotEmpty(value)) {
                    String ldc = StringUtils.substringAfter(key, prefix);
                    map.put(ldc, Boolean.valueOf(value));
                }
            }
        }
        return map;
    }

    /**
     * Maps the organization name after the prefix to its master LDC. Empty values are skipped, so
     * getMasterLDC reports them as not configured.
     */
    private Map<String, String> parserMasterLDCs(Properties properties, final String prefix) {
        Map<String, String> map = new ConcurrentHashMap<String, String>();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String key = (String) entry.getKey();
            String ldc = (String) entry.getValue();
            if (key.startsWith(prefix)) {
                if (StringUtils.isNotEmpty(ldc)) {
                    String org = StringUtils.substringAfter(key, prefix);
                    map.put(org, ldc);
                }
            }
        }
        return map;
    }

    /**
     * Collects the non-empty comma-separated ids under each LDC. A key with no ids still maps its
     * LDC to an empty set, which matches no buyer.
     */
    private Map<String, Set<String>> parserWhiteListMapping(Properties properties,
            final String prefix) {
        Map<String, Set<String>> map = new ConcurrentHashMap<String, Set<String>>();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (key.startsWith(prefix)) {
                String ldc = StringUtils.substringAfter(key, prefix);
                Set<String> userIds = new HashSet<String>();
                String[] userIdArray = StringUtils.split(value, ",");
                if (userIdArray != null && userIdArray.length != 0) {
                    for (String userId : userIdArray) {
                        if (StringUtils.isNotEmpty(userId)) {
                            userIds.add(userId);
                        }
                    }
                }
                map.put(ldc, userIds);
            }
        }
        return map;
    }

    /**
     * Holds every table parsed from one configuration text together with a digest of that text. As
     * an inner class, it calls the enclosing helper's parser methods.
     */
    private class Content {
        protected volatile Map<String, List<Range>> ygRangeMap;

        protected volatile Map<String, Set<String>> ygWhiteListMap;

        protected volatile Map<String, List<Range>> yfbRangeMap;

        protected volatile Map<String, Set<String>> yfbWhiteListMap;

        protected volatile Map<String, Boolean> ldcStatusMap;

        protected volatile Map<String, String> masterLdcMap;

        private volatile String ldcConfigMd5;

        Content(String content) {
            this.ygRangeMap = new ConcurrentHashMap<String, List<Range>>();
            this.ygWhiteListMap = new ConcurrentHashMap<String, Set<String>>();
            this.yfbRangeMap = new ConcurrentHashMap<String, List<Range>>();
            this.yfbWhiteListMap = new ConcurrentHashMap<String, Set<String>>();
            this.ldcStatusMap = new ConcurrentHashMap<String, Boolean>();
            this.masterLdcMap = new ConcurrentHashMap<String, String>();

            // The text is parsed once and every table is cut from the same Properties, so all
            // tables and the digest describe one version of the config.
            Properties properties = GlobalConfig.parseProperties(content);
            this.ygRangeMap = parserMapping(properties, YG_BUYER_CELL_LDC_MAPPING_PREFIX); // 读取单元区间映射
            this.ygWhiteListMap = parserWhiteListMapping(properties,
                    YG_BUYER_WHITE_LIST_MAPPING_PREFIX); // 读取白名单映射
            this.yfbRangeMap = parserMapping(properties, YFB_BUYER_CELL_LDC_MAPPING_PREFIX);
            this.yfbWhiteListMap = parserWhiteListMapping(properties,
                    YFB_BUYER_WHITE_LIST_MAPPING_PREFIX);
            this.ldcStatusMap = parserLDCStatus(properties, LDC_ENABLE_PREFIX); // 读取LDC的状态，true开启;false关闭
            this.masterLdcMap = parserMasterLDCs(properties, LDC_MASTER_PREFIX); // 读取各组织的master LDC
            // The digest is taken from the raw text, not from the parsed tables.
            this.ldcConfigMd5 = MD5Utils.getMD5(content);
        }

        public Map<String, List<Range>> getYgRangeMap() {
            return ygRangeMap;
        }

        public Map<String, Set<String>> getYgWhiteListMap() {
            return ygWhiteListMap;
        }

        public Map<String, List<Range>> getYfbRangeMap() {
            return yfbRangeMap;
        }

        public Map<String, Set<String>> getYfbWhiteListMap() {
            return yfbWhiteListMap;
        }

        public Map<String, Boolean> getLdcStatusMap() {
            return ldcStatusMap;
        }

        public Map<String, String> getMasterLdcMap() {
            return masterLdcMap;
        }

        public String getLdcConfigMd5() {
            return ldcConfigMd5;
        }
    }

}
