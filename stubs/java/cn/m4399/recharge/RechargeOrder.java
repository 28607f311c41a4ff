/*
 * Stand-in for the billing library's order: made from the pay parameters.
 */
package cn.m4399.recharge;

import java.util.HashMap;

public class RechargeOrder {
	private final HashMap<String, String> params;
	private final boolean supportExcess;

	RechargeOrder(HashMap<String, String> params, boolean supportExcess) {
		this.params = new HashMap<String, String>(params);
		this.supportExcess = supportExcess;
	}

	/**
	 * The pay parameter of the key, such as "je", "subject" or "uid".
	 */
	public String get(String key) {
		return params.get(key);
	}

	public boolean isSupportExcess() {
		return supportExcess;
	}

	@Override
	public String toString() {
		return "RechargeOrder" + params;
	}
}
