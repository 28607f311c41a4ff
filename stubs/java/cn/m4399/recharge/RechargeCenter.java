/*
 * Stand-in for the billing library's payment entry. Billing is not rebuilt: pay() answers unpaid
 * with an order made from the pay parameters. Only a test's own call to answerPaid(true) makes it
 * answer paid, asking to deliver the goods first.
 */
package cn.m4399.recharge;

import android.app.Activity;
import android.content.Context;

import cn.m4399.recharge.model.callbacks.OnPayFinishedListener;

import java.util.HashMap;

import org.json.JSONObject;

public class RechargeCenter {
	private static boolean answerPaid;
	private static RechargeOrder lastOrder;

	private final OnPayFinishedListener listener;
	private boolean supportExcess;

	public RechargeCenter(Activity activity, OnPayFinishedListener listener) {
		this.listener = listener;
	}

	public static void answerPaid(boolean paid) {
		answerPaid = paid;
	}

	/**
	 * The order of the last pay(), null before any.
	 */
	public static RechargeOrder getLastOrder() {
		return lastOrder;
	}

	public void init(JSONObject payConfig) {
	}

	public void setSupportExcess(boolean supportExcess) {
		this.supportExcess = supportExcess;
	}

	public void pay(Context context, HashMap<String, String> params) {
		RechargeOrder order = new RechargeOrder(params, supportExcess);
		lastOrder = order;
		if (answerPaid) {
			listener.notifyDeliverGoods(true, order);
			listener.onPayFinished(true, 0, "支付成功", order);
		} else {
			listener.onPayFinished(false, 1, "未支付", order);
		}
	}
}
