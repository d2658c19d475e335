// Stand-in for the launcher core's ExceptionalThreadPoolExecutor (com.mojang.launcher.updater), written from its
// callers here.
package com.mojang.launcher.updater;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExceptionalThreadPoolExecutor extends ThreadPoolExecutor {
    public ExceptionalThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new LinkedBlockingQueue<>());
    }
}
