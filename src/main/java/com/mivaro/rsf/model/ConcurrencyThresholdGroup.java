/*
 * An immutable shared concurrency limit: a code, a name and a threshold, all fixed at
 * construction, with no setters and no range check on the threshold.
 */
package com.mivaro.rsf.model;

import java.io.Serializable;

/**
 * 并发阈值组，同组的方法共用一个并发计数。threshold为-1时不限制。
 */
public class ConcurrencyThresholdGroup implements Serializable {

    private static final long serialVersionUID = -6064416962950313548L;

    private String code;
    private String name;
    private int threshold;

    public ConcurrencyThresholdGroup(String code, String name, int threshold) {
        this.code = code;
        this.name = name;
        this.threshold = threshold;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getThreshold() {
        return threshold;
    }
}
