package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.core.DeviceManager;
import cn.m4399.operate.control.udid.GameCenterUdidLoader;
import cn.m4399.operate.control.recharge.RechargeHelper;
import cn.m4399.operate.control.collect.DataCollector;
import cn.m4399.operate.control.update.UpdateManager;
import cn.m4399.operate.model.callback.Callbacks;
import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONObject;

/**
 * 单实例的OperateCenter<br/>
 * 最先调用的接口为{@link #init(Activity, SingleRechargeListener)}，必须方法<br/>
 * 下载更新接口{@link #doDownload(Context, Callbacks.OnDownloadListener)}、<br/>
 * 安装更新包接口{@link #doInstall(Context)}、<br/>
 * 检查更新接口{@link #doCheck(Context, Callbacks.OnCheckFinishedListener)}需要手写更新界面时使用，不需要可不调用<br/>
 * 充值接口{@link #recharge(Context, String, String)}，可在init之后随时调用<br/>
 * 销毁实例（释放资源接口）{@link #destroy()}，对应于init的销毁处
 */
public class SingleOperateCenter {
	private static SingleOperateCenter instance;
	private RechargeHelper rechargeManager;
	private DataCollector dataCollector;

	public static interface SingleRechargeListener {
		boolean notifyDeliverGoods(boolean rechargeSuccess, RechargeOrder order);

		void onRechargeFinished(boolean isSuccess, String message);
	}

	private SingleOperateCenter() {
	}

	/**
	 * Creation is guarded by the class lock so concurrent first callers share one instance.
	 */
	public static SingleOperateCenter getInstance() {
		synchronized (SingleOperateCenter.class) {
			if (null == instance) {
				instance = new SingleOperateCenter();
			}
		}
		return instance;
	}

	/**
	 * 获取当前SDK的版本字符串
	 */
	public static String getVersion() {
		return "1.3.9";
	}

	/**
	 * 销毁检测器，释放资源
	 */
	public void destroy() {
		// Clearing instance makes the next getInstance() return a new object that needs init()
		// again. Any Throwable is only printed, so if an earlier step throws, the later ones,
		// including clearing instance, do not run.
		try {
			UpdateManager.destroy();
			dataCollector.stop();
			instance = null;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化
	 * 
	 * @param activity
	 *            调用初始化的activity
	 * @param listener
	 *            充值结果的回调
	 */
	public void init(final Activity activity, SingleRechargeListener listener) {
		DeviceManager.getInstance().init(activity);
		final GameCenterUdidLoader loader = new GameCenterUdidLoader(activity);
		// dataCollector and rechargeManager are assigned before the UDID request, so the callback
		// below can use them. They only start working once the UDID response arrives.
		dataCollector = new DataCollector(activity);
		rechargeManager = new RechargeHelper(activity, listener);

		// Recharge setup, data collection and the automatic update check all wait for the UDID
		// response and run in this order.
		loader.requestUdid(new Callbacks.JsonCallback() {
			@Override
			public void onResponse(JSONObject response) {
				rechargeManager.init(response);
				dataCollector.start(response);
				UpdateManager.getInstance(activity).autoCheck();
			}
		});
	}

	/**
	 * 执行检测任务，连接web进行检测更新并将结果通过 listener 回调。这个动作较为消耗资源，请开发者自行处理动作。
	 * <p>
	 * <b>注意：已启用自动更新时调用此方法将直接返回，不回调。</b>
	 * </p>
	 * 
	 * @param context
	 *            调用此方法的环境句柄
	 * @param listener
	 *            检测完成后的回调方法
	 */
	public void doCheck(Context context,
			Callbacks.OnCheckFinishedListener listener) {
		// The flag comes from the is_autoupdate value of the online config. While it is on,
		// listener is never called.
		if (DeviceManager.getInstance().getGameConfig().isAutoUpdate()) {
			FtnnLog.i("Auto-update has been adapted, and manual update is forbid.");
			return;
		}
		UpdateManager.getInstance(context).doCheck(listener);
	}

	/**
	 * 执行下载更新操作
	 * 
	 * @param context
	 *            调用此方法的环境句柄
	 * @param listener
	 *            下载的回调方法
	 */
	public void doDownload(Context context,
			Callbacks.OnDownloadListener listener) {
		UpdateManager.getInstance(context).doDownload(listener);
	}

	/**
	 * 执行安装更新操作
	 * 
	 * @param context
	 *            调用此方法的环境句柄
	 */
	public void doInstall(Context context) {
		UpdateManager.getInstance(context).doInstall();
	}

	/**
	 * 进入充值页面
	 * 
	 * @param context
	 *            发起充值的环境句柄
	 * @param tradeNo
	 *            交易号
	 * @param amount
	 *            充值金额
	 */
	public void recharge(Context context, String tradeNo, String amount) {
		// The public order is (tradeNo, amount) but the helper takes (amount, tradeNo); keep the
		// swap if either signature changes. This method and the others using rechargeManager need
		// init() first.
		rechargeManager.recharge(context, amount, tradeNo);
	}

	/**
	 * 进入充值页面
	 * 
	 * @param context
	 *            发起充值的环境句柄
	 * @param tradeNo
	 *            交易号
	 * @param amount
	 *            充值金额
	 * @param extras
	 *            附加参数
	 */
	public void recharge(Context context, String tradeNo,
			String amount, String extras) {
		rechargeManager.recharge(context, amount, tradeNo, extras);
	}

	/**
	 * 是否支持充值金额不一致的情况
	 * 
	 * @param enabled
	 *            是否允许
	 */
	public void setSupportExcess(boolean enabled) {
		rechargeManager.setSupportExcess(enabled);
	}
}
