package com.nordatra.eseenet.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共用线程池，渲染与加载动画等长期运行的任务也在这里，所以线程数不设上限
 */
public class ThreadPoolService {
    private static ThreadPoolService instance = new ThreadPoolService();
    private ExecutorService mPool = Executors.newCachedThreadPool();

    public static ThreadPoolService instance() {
        return instance;
    }

    public void sumbit(Runnable run) {
        mPool.submit(run);
    }
}
