/*
 * Receives each result that is still active after all filters.
 */
package com.wiyun.offer.net;

public interface EventListener {
	void onWYEvent(final ApiResult result);
}
