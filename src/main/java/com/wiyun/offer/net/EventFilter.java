/*
 * Runs on each result before the listeners, and may modify it or clear active.
 */
package com.wiyun.offer.net;

public interface EventFilter {
	void process(final ApiResult result);
}
