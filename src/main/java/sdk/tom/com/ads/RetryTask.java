/*
 * Tries run back to back with no delay; an exception from onRepeat leaves run at once, skipping
 * onFail.
 */
package sdk.tom.com.ads;

/**
 * 重试任务：onRepeat 最多试 TIMES 次，成功调 onSuccess，全部失败调 onFail
 */
public abstract class RetryTask implements Runnable {
	private static final int TIMES = 3;

	@Override
	public void run() {
		for (int i = 0; i < TIMES; i++) {
			if (onRepeat()) {
				onSuccess();
				return;
			}
		}
		onFail();
	}

	public abstract boolean onRepeat();

	public abstract void onFail();

	public void onSuccess() {
	}
}
