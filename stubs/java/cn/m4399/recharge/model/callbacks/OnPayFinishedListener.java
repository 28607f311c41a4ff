/*
 * Stand-in for the billing library's payment callback.
 */
package cn.m4399.recharge.model.callbacks;

import cn.m4399.recharge.RechargeOrder;

public interface OnPayFinishedListener {
	void onPayFinished(boolean success, int resultCode, String message, RechargeOrder order);

	boolean notifyDeliverGoods(boolean success, RechargeOrder order);
}
