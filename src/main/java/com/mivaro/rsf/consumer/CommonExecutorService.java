package com.mivaro.rsf.consumer;

/**
 * @ClassName: CommonExecutorService 
 * @Description: consumer通用的线程池
 */
public interface CommonExecutorService {

    /**
     * submit提交线程任务给线程池
     * @param run  提交的任务
     * @return 提交任务时，任务队列的大小
     */
    int submit(Runnable run);

    /**
     * 当前线程是否在CommonExecutorService的线程池中
     */
    boolean inCommonsExecutorService();

    /**
     * shutdown线程池
     */
    void shutdown();

}
