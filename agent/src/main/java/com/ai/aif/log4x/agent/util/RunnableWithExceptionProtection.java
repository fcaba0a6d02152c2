package com.ai.aif.log4x.agent.util;

/**
 * 异常交给回调处理而不抛出，定时任务不会因一次失败而停止
 */
public class RunnableWithExceptionProtection implements Runnable {

	private final Runnable runnable;

	private final CallbackWhenException callback;

	public RunnableWithExceptionProtection(Runnable runnable, CallbackWhenException callback) {
		this.runnable = runnable;
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			runnable.run();
		} catch (Exception t) {
			callback.handle(t);
		}
	}

	public interface CallbackWhenException {
		void handle(Exception t);
	}
}
