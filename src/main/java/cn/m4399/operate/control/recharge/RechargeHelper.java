/*
 * Starts a payment through RechargeCenter. It first validates the amount and, if no settings have
 * been applied yet, loads the online config and applies it before paying. init builds the recharge
 * settings from that config and marks the helper ready, so later payments go straight to startPay.
 * The amount, subject and extra stay in fields between the request and the possibly asynchronous
 * pay, and RechargeCenter's results are relayed to the caller's listener.
 */
package cn.m4399.operate.control.recharge;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.operate.core.DeviceManager;
import cn.m4399.operate.core.OnlineConfigLoader;
import cn.m4399.operate.core.ResultStrings;
import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.callbacks.OnPayFinishedListener;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 充值辅助类，未初始化时先拉取配置再充值。
 *
 */

public class RechargeHelper {
    private boolean rechargeReady;
    private String money;
    private String subject;
    private String extra;

    /**
     * Read from the global config when the helper is built; setSupportExcess overrides it, and
     * startPay pushes the current value to RechargeCenter before every payment.
     */
    private boolean supportExcess = OperateCenterConfig.getConfig().isSupporExcess();

    private RechargeCenter rechargeCenter;
    /**
     * No-op fallback kept when the constructor gets a null listener; it answers false to delivery
     * notifications.
     */
    private SingleOperateCenter.SingleRechargeListener listener = new SingleOperateCenter.SingleRechargeListener() {
        @Override
        public void onRechargeFinished(boolean success, String message) {
        }

        @Override
        public boolean notifyDeliverGoods(boolean success, RechargeOrder order) {
            return false;
        }
    };

    public RechargeHelper(Activity activity, SingleOperateCenter.SingleRechargeListener listener) {
        if (listener != null) {
            this.listener = listener;
        }

        // 初始化充值
        rechargeCenter = new RechargeCenter(activity, new OnPayFinishedListener() {
            @Override
            public void onPayFinished(boolean success, int resultCode, String message, RechargeOrder order) {
                // 充值完成，直接通知外部
                RechargeHelper.this.listener.onRechargeFinished(success, message);
            }

            // Returns the caller's delivery answer to RechargeCenter unchanged.
            @Override
            public synchronized boolean notifyDeliverGoods(boolean success, RechargeOrder order) {
                // 充值后，通知外部发货
                return RechargeHelper.this.listener.notifyDeliverGoods(success, order);
            }
        });
    }

    public void setSupportExcess(boolean isSupportExcess) {
        this.supportExcess = isSupportExcess;
    }

    public void init(JSONObject config) {
        // A null config leaves rechargeReady false, so the next recharge fetches the config again.
        if (config == null) {
            return;
        }
        String afterSalesUrl = config.optString("rec_fail_url");
        String moneyRate = config.optString("money_rate");
        int primarySms = config.optInt("primary_sms", -1);

        OperateCenterConfig sdkConfig = OperateCenterConfig.getConfig();

        // 100 is the default handed to str2Int for money_rate, and the order lifetime and IAB
        // version default to 0 when absent from the config.
        RechargeSettings.Builder builder = new RechargeSettings.Builder()
                .setDebugEnabled(sdkConfig.isDebugEnabled())
                .setGameName(config.optString("name"))
                .setGameUnion(config.optString("key"))
                .setGameKey(sdkConfig.getGameKey())
                .setOrientation(sdkConfig.getOrientation())
                .setSupportExcess(supportExcess)
                .setGameCurrency(config.optString("money_name"), StringUtils.str2Int(moneyRate, 100))
                .setIsConsoleGame(true)
                .setPrimarySms(primarySms)
                .setAfterSalesUrl(afterSalesUrl)
                .setPorderLifeTime(config.optInt("pay_order_lifetime", 0))
                .setIabDownloadUrl(config.optString("iab_download_url"))
                .setIabMinVersion(config.optInt("iab_available_version", 0));

        builder.create();

        JSONObject payConfig = config.optJSONObject("pay_config");
        rechargeCenter.init(payConfig);
        // Set only after the settings and pay config are applied, which lets later recharge calls
        // skip the config fetch.
        rechargeReady = true;
    }

    /**
     * This form leaves extra as it is, so an extra stored by an earlier four-argument call is
     * still sent.
     */
    public void recharge(Context context, String amount, String subject) {
        this.money = amount;
        this.subject = subject;

        if (!checkAmount(amount)) {
            return;
        }

        if (rechargeReady) {
            startPay(context);
        } else {
            fetchConfigThenRecharge(context);

        }
    }

    public void recharge(Context context, String amount, String subject, String extra) {
        this.money = amount;
        this.subject = subject;
        this.extra = extra;

        if (!checkAmount(amount)) {
            return;
        }
        if (rechargeReady) {
            startPay(context);
        } else {
            fetchConfigThenRecharge(context);

        }
    }

    private boolean checkAmount(String amount) {
        // Accepts whole amounts from 1 to 50000: "100" passes, while "0", "50001" or any value for
        // which str2Int returns its default 0 fail, and the listener gets a failure message
        // instead of a payment.
        int je = StringUtils.str2Int(amount, 0);
        if (je < 1 || je > 50000) {
            listener.onRechargeFinished(false, FtnnRes.RStringStr("m4399_ope_pay_failed_je_error"));
            return false;
        }
        return true;
    }

    private void fetchConfigThenRecharge(final Context context) {
        // 未初始化时先加载配置，再发起充值
        new OnlineConfigLoader(context.getApplicationContext()).load(false, new OnlineConfigLoader.ConfigCallback() {
            @Override
            public void onConfigReceived(JSONObject config) {
                // init returns early on a null config, but startPay still runs after it.
                init(config);

                startPay(context);
            }

            @Override
            public void onLoadFailed() {
                // A load failure ends the request through the listener with the string mapped to
                // code 66, or the unknown-error string when none is mapped.
                listener
                        .onRechargeFinished(false, getErrorMessage(66));
            }
        });
    }

    private void startPay(Context context) {
        rechargeCenter.setSupportExcess(supportExcess);
        pay(context);
    }

    private void pay(Context context) {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("uid", getUid(context));
        params.put("subject", subject);
        params.put("je", money);
        params.put("extra", extra);
        params.put("jelock", "1");
        params.put("device_info", DeviceManager.getInstance().getDeviceParams());
        FtnnLog.v("RechargeHelper, pay params: " + params);

        rechargeCenter.pay(context, params);
    }

    private String getErrorMessage(int errorCode) {
        return ResultStrings.resultStrings.get(errorCode,
                FtnnRes.RStringStr("m4399_ope_pay_failed_unknown_error"));
    }

    private String getUid(Context context) {
        // The session reloads the uid before it is read, and any uid that fails checkDigitalString
        // is sent as an empty string.
        DeviceManager.getInstance().getServerSession().loadUid(context);

        String rawUid = DeviceManager.getInstance().getServerSession().getUid();
        if (!StringUtils.checkDigitalString(rawUid)) {
            rawUid = "";
        }
        return rawUid;
    }
}
