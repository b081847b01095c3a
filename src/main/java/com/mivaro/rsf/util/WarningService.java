/*
 * Queues alert messages and posts them as JSON to an HTTP endpoint read from the global config.
 * sendWarningMessage suppresses repeats of the same text using history, which maps message text to
 * its last enqueue time. Messages that pass are added to pendingMessages. A single scheduler
 * thread started in the constructor drains that queue every second through handleWarningMessages,
 * which also prunes history entries older than a day on each loop.
 */
package com.mivaro.rsf.util;

import com.alibaba.fastjson.JSONObject;
import com.mivaro.framework.scm.client.SCMClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 告警服务
 */
public class WarningService {

    private static final Logger logger = LoggerFactory.getLogger(WarningService.class);
    /**
     * Keyed by message text alone, so identical text from different services or methods shares one
     * throttle; the value is the last enqueue time in epoch millis, and it is 0 until first set.
     */
    private ConcurrentMap<String, AtomicLong> history = new ConcurrentHashMap<String, AtomicLong>();
    private ScheduledExecutor scheduler = new ScheduledExecutor(1, "WarningServiceScheduler");
    /**
     * Shared between caller threads that add messages and the scheduler thread that removes them.
     */
    private Queue<WarningMessage> pendingMessages = new ConcurrentLinkedQueue<WarningMessage>();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    private GlobalConfig globalConfig;
    private SCMClient scmClient;

    protected class WarningMessage {
        protected String content;
        protected String phones;
        protected String providerAppCode;
        protected String serviceKey;
        protected String methodId;


        private WarningMessage(String providerAppCode, String serviceKey, String methodId, String content, String phones) {
            this.content = content;
            this.phones = phones;
            this.providerAppCode = providerAppCode;
            this.serviceKey = serviceKey;
            this.methodId = methodId;
        }

        /**
         * Builds the payload at send time, so the secret key, environment, alert_time and
         * triggedId reflect the moment of sending, not of enqueueing; methodId becomes the single
         * metric key with an empty value.
         */
        public String toWarningString() {
            JSONObject jsonObject = new JSONObject();
            Properties properties = globalConfig.parseProperties();
            String secretKey = properties.getProperty("warning.service.secretKey", null);
            jsonObject.put("source_system_key", secretKey);
            jsonObject.put("system_name", "远程服务调用框架");
            jsonObject.put("system_en_name", "RSF");
            jsonObject.put("alert_target_type", "SV");
            jsonObject.put("alert_target", this.providerAppCode);
            jsonObject.put("software", this.serviceKey);
            jsonObject.put("alert_content", this.content);
            jsonObject.put("system_env", scmClient.getEnvironment());
            jsonObject.put("alert_time", dateFormat.format(new Date()));
            jsonObject.put("triggedId", System.currentTimeMillis());
            List<JSONObject> metrics = new ArrayList<JSONObject>();
            JSONObject metric = new JSONObject();
            metric.put("metric_key", this.methodId);
            metric.put("metric_value", "");
            metrics.add(metric);
            jsonObject.put("metrics", metrics);
            jsonObject.put("alert_level", 2);
            jsonObject.put("source_type", 1);
            jsonObject.put("event_type", 0);
            jsonObject.put("version", "1");
            JSONObject attachments = new JSONObject();
            attachments.put("phone_list", this.phones);
            jsonObject.put("attachments", attachments);
            return jsonObject.toJSONString();
        }
    }

    public WarningService(GlobalConfig globalConfig, SCMClient scmClient) {
        this.globalConfig = globalConfig;
        this.scmClient = scmClient;
        // Drains the queue starting one second after construction and then one second after each
        // run ends; any Throwable is logged so it does not escape the task.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    handleWarningMessages();
                } catch (Throwable ex) {
                    logger.error("Exception.", ex);
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    private void handleWarningMessages() throws Exception {
        // remove() throws NoSuchElementException if the queue empties between the isEmpty check
        // and the call; the catch simply ends the pass.
        try {
            // Loops until the queue is empty, so one run sends every message queued so far, one
            // POST at a time.
            while (true) {
                // Pruning runs before each check, including the final one that finds the queue
                // empty.
                clearHistory();
                if (pendingMessages.isEmpty()) {
                    break;
                } else {
                    // Already removed, so if the URL check below throws, this message is not sent
                    // and the remaining messages wait for the next run.
                    WarningMessage message = pendingMessages.remove();
                    logger.info("Sending warning msg. phones:{}, content:\"{}\".", message.phones, message.content);
                    Properties properties = globalConfig.parseProperties();
                    String messageServiceUrl = properties.getProperty("warning.service.url", null);
                    if (StringUtils.isEmpty(messageServiceUrl)) {
                        throw new Exception("Can not find warning.service.url in global config.");
                    }
                    String responseStr = HttpClient.getResponseViaPost(messageServiceUrl, null,
                            message.toWarningString(),
                            "text/json; charset=UTF-8", 5000,
                            20000, false);

                    logger.info("ResponseFromWaningService:{}.", responseStr);
                }
            }
        } catch (NoSuchElementException ex) {
        }
    }

    /**
     * Stops the drain thread; messages still queued are not sent by this method.
     */
    public void shutdown() {
        scheduler.shutdown();
    }

    public void sendWarningMessage(String providerAppCode, String serviceKey, String methodId, String msg, String phones) {
        try {
            // The first caller for a given text creates its counter at 0; putIfAbsent makes racing
            // callers share the same counter.
            AtomicLong lastSendTime = history.get(msg);
            if (lastSendTime == null) {
                lastSendTime = new AtomicLong();
                AtomicLong existed = history.putIfAbsent(msg, lastSendTime);
                if (existed != null) {
                    lastSendTime = existed;
                }
            }
            long now = System.currentTimeMillis();
            // With value 0 the first message always passes. Only the thread whose compareAndSet
            // succeeds enqueues, so concurrent repeats yield one message. Example: sent at 0 ms, a
            // repeat at 599999 ms is dropped and one at 600000 ms is queued.
            long value = lastSendTime.get();
            // the same message is queued at most once every ten minutes
            if (now - value >= 600000L && lastSendTime.compareAndSet(value, now)) {
                // Whitespace is stripped from the phone list before the message is stored.
                pendingMessages.add(new WarningMessage(providerAppCode, serviceKey, methodId, msg, StringUtils.deleteWhitespace(phones)));
            }
        } catch (Throwable ex) {
            // Any failure is logged and swallowed, so callers never see an exception.
            logger.error("Error occur when sending warning msg. Exception:", ex);
        }
    }

    private void clearHistory() {
        List<String> needRemove = new ArrayList<String>();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, AtomicLong> entry : history.entrySet()) {
            AtomicLong lastSendTime = entry.getValue();
            // Drops entries last sent more than 86400000 ms (one day) ago, while a counter still
            // at 0 is kept. Example: an entry last sent at 1000 ms is removed once now exceeds
            // 86401000 ms. Keys are collected first and removed after the loop.
            if (lastSendTime == null || lastSendTime.get() > 0 && now - lastSendTime.get() > 86400000L) {
                needRemove.add(entry.getKey());
            }
        }
        for (String key : needRemove) {
            history.remove(key);
        }
    }

    /**
     * Returns a snapshot of the queued messages; nothing is removed from the queue.
     */
    protected Object[] getWarningMessages() {
        return pendingMessages.toArray();
    }
}
