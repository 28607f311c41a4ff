/*
 * Builds the SDK config with a game key, a name and landscape orientation, then starts the operate
 * center with a recharge listener that prints each delivery request and each finish event.
 */
package cn.m4399.operate.example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.recharge.RechargeOrder;

/**
 * 示例游戏：配置并初始化 SDK，打印收到的充值结果。
 */
public class ExampleGame extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The config is built before init is called, the same order the tests use when they set up
		// a game.
		new OperateCenterConfig.Builder(this)
				.setGameKey("40027")
				.setGameName("示例游戏")
				.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				.build();
		SingleOperateCenter.getInstance().init(this, new SingleOperateCenter.SingleRechargeListener() {
			@Override
			public boolean notifyDeliverGoods(boolean rechargeSuccess, RechargeOrder order) {
				System.out.println("[game] deliver goods: " + rechargeSuccess + ", " + order);
				// The returned boolean is the delivery answer. Here it simply mirrors
				// rechargeSuccess.
				return rechargeSuccess;
			}

			@Override
			public void onRechargeFinished(boolean isSuccess, String message) {
				System.out.println("[game] recharge finished: " + isSuccess + ", " + message);
			}
		});
	}
}
