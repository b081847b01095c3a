/*
 * A mutable holder for a call outcome. Constructors set the id and optionally the value and
 * exception, setters fill in the rest, and recreate turns the stored state back into a normal
 * return or a thrown exception.
 */
package com.mivaro.rsf;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Result的实现，随Hessian、Kryo和fastjson传输。
 */
public class ResultImpl implements Result, Serializable {

    private static final long serialVersionUID = -3021785946524378125L;

    private String id;
    private int index;
    private Object value;
    private Throwable exception;
    /**
     * getAttachment tolerates a null map and returns null; setAttachment recreates the map on its
     * first write.
     */
    private Map<String, String> attachments = new HashMap<String, String>();

    public ResultImpl() {
    }

    public ResultImpl(String id) {
        this.id = id;
    }

    public ResultImpl(String id, Object value, Throwable exception) {
        this.id = id;
        this.value = value;
        this.exception = exception;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getIndex() {
        return index;
    }

    /**
     * The index is 0 unless set; no check stops it going backwards.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public String getAttachment(String key) {
        return attachments == null ? null : attachments.get(key);
    }

    public void setAttachment(String key, String value) {
        if (attachments == null) {
            attachments = new HashMap<String, String>();
        }
        attachments.put(key, value);
    }

    public Map<String, String> getAttachments() {
        return attachments;
    }

    @Override
    public Object recreate() throws Throwable {
        // The exception takes precedence: when both value and exception are set, recreate throws
        // and the value is never returned.
        if (exception != null) {
            throw exception;
        }
        return value;
    }

    @Override
    public String toString() {
        // Prints the whole value and exception through their own toString, so a large return value
        // makes a large string.
        return "Result[id=" + id + ",index=" + index + ",value=" + value + ",exception=" + exception
                + ",attachments=" + attachments + "]";
    }
}
