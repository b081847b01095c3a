/*
 * Routes each incoming Result to the pending ExecutionContext registered under the result's id in
 * the shared ExecutionContextContainer. When a context is found, the response receive time is
 * stamped on the request at the result's index before the context handles the result. When none is
 * found, the result is only logged, and its provider-side timings are read from attachments and
 * recorded through ConsumerStatisticService. Neither path lets an exception escape handle.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.framework.commons.net.tcp.TcpConnection;
import com.mivaro.rsf.Result;
import com.mivaro.rsf.statistic.ConsumerStatisticService;
import com.mivaro.rsf.statistic.Request;
import com.mivaro.rsf.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseHandlerImpl implements ResponseHandler {

    private Logger logger = LoggerFactory.getLogger(ResponseHandlerImpl.class);

    private ExecutionContextContainer executionContextContainer;
    private ConsumerStatisticService consumerStatisticService;

    public ResponseHandlerImpl(ExecutionContextContainer executionContextContainer,
                               ConsumerStatisticService consumerStatisticService) {
        this.executionContextContainer = executionContextContainer;
        this.consumerStatisticService = consumerStatisticService;
    }

    @Override
    public void handle(TcpConnection connection, Result result) {
        String id = result.getId();
        ExecutionContext context = executionContextContainer.get(id);

        if (context != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Receive result of invocation " + id + ",index is " + result.getIndex());
            }

            // Stamping and handling share one try, so if getRequest or the stamp throws,
            // handlerResult is skipped. Catching Throwable means any failure, even an Error, is
            // only logged.
            try {
                // provider based statistics.
                context.getRequest(result.getIndex())
                        .setResponseReceiveTime(System.currentTimeMillis());
                context.handlerResult(result);
            } catch (Throwable ex) {
                logger.error("Handler result exception:" + id + ",index is " + result.getIndex(),ex);
            }
        } else {
            // Any of these may be empty; the warning prints them as they are, and only non-empty
            // timings are parsed below.
            String executeHostStr = result.getAttachment("execute_host");
            String providerReceivedTimeStr = result.getAttachment("provider_received_time");
            String executeWaitTimeStr = result.getAttachment("execute_wait_time");
            String executeCostTimeStr = result.getAttachment("execute_cost_time");
            logger.warn("Connection " + connection + " receive result" +
                    " [" + executeHostStr
                    + "," + providerReceivedTimeStr
                    + "," + executeWaitTimeStr
                    + "," + executeCostTimeStr + "]" +
                    " of the No." + result.getIndex() + " invocation " + id + "," +
                    "can not find executionContext id.");

            // log metric for results without an execution context.
            Request request = new Request();

            try {
                // The receiver is taken from the execute_host attachment, and the receive time is
                // stamped now, as on the matched path.
                request.setRequestReceiver(executeHostStr);
                request.setResponseReceiveTime(System.currentTimeMillis());

                // Timings arrive as decimal text, so "1500" becomes 1500L. A non-numeric value
                // throws NumberFormatException, which the catch below logs, and then no statistic
                // is recorded for this result.
                if (StringUtils.isNotEmpty(providerReceivedTimeStr)) {
                    request.setRequestReceiveTime(Long.parseLong(providerReceivedTimeStr));
                }
                if (StringUtils.isNotEmpty(executeWaitTimeStr)) {
                    request.setWaitJobExecuteCost(Long.parseLong(executeWaitTimeStr));
                }
                if (StringUtils.isNotEmpty(executeCostTimeStr)) {
                    request.setBizExecCost(Long.parseLong(executeCostTimeStr));
                }

                consumerStatisticService.logRequestAtConsumer(id, result.getIndex(), request);
            } catch (Exception ex) {
                logger.error("Exception",ex);
            }
        }
    }
}
