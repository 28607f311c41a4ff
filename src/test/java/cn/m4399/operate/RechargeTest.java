/*
 * Tests recharge through SingleOperateCenter against billing, which answers unpaid unless
 * answerPaid(true) is set. It covers the order fields that are built, the amount range check, and
 * a recharge made before the online config has arrived. It also covers a server outage with and
 * without a stored config, and the order of delivery and finish callbacks on a paid answer. Every
 * check reads the events list that the game's listener fills.
 */
package cn.m4399.operate;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.core.ResultStrings;
import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.RechargeSettings;

import org.junit.Test;

public class RechargeTest extends SdkTestSupport {

    @Test
    public void rechargeReachesBillingWhichAnswersUnpaid() throws Exception {
        writeConfig("211");
        start("211");
        SingleOperateCenter center = SingleOperateCenter.getInstance();

        center.recharge(activity, "T1", "10");
        RechargeOrder order = RechargeCenter.getLastOrder();
        // Amount 10 goes into je and subject T1 into subject. jelock is expected to be 1 and uid
        // empty.
        assertEquals(asList("10", "T1", "1", ""), asList(order.get("je"), order.get("subject"), order.get("jelock"), order.get("uid")));
        assertTrue(order.get("device_info").contains("\"GAME_KEY\":\"211\""));
        assertFalse(order.isSupportExcess());

        center.setSupportExcess(true);
        // 50000 is the largest amount accepted, and the fourth argument is sent as extra.
        center.recharge(activity, "T2", "50000", "x=1");
        order = RechargeCenter.getLastOrder();
        assertEquals(asList("50000", "T2", "x=1"), asList(order.get("je"), order.get("subject"), order.get("extra")));
        assertTrue(order.isSupportExcess());
        // Both recharges finish unpaid with one event each, and no delivery event is recorded.
        assertEquals(asList("finished false 未支付", "finished false 未支付"), events);

        center.destroy();
        // After destroy, excess support is set on the config builder rather than on the center and
        // must still reach the order. init is given a null listener here, so the order itself is
        // checked instead of events.
        new OperateCenterConfig.Builder(activity).setGameKey("211").setSupportExcess(true).build();
        SingleOperateCenter.getInstance().init(activity, null);
        SingleOperateCenter.getInstance().recharge(activity, "T3", "10");
        idleUntil(() -> RechargeCenter.getLastOrder().get("subject").equals("T3"));
        assertTrue(RechargeCenter.getLastOrder().isSupportExcess());
    }

    @Test
    public void amountOutsideOneTo50000IsRefusedWithoutPayment() throws Exception {
        writeConfig("212");
        start("212");
        RechargeOrder before = RechargeCenter.getLastOrder();
        // 0 and 50001 lie just outside 1 to 50000, and abc is not a number. Each gets the same
        // refusal event.
        for (String amount : new String[] {"0", "50001", "abc"}) {
            SingleOperateCenter.getInstance().recharge(activity, "T1", amount);
        }
        String refused = "finished false 充值金额须在 1 到 50000 之间";
        assertEquals(asList(refused, refused, refused), events);
        // No new order reaches billing, since the last order is still the very object seen before.
        assertSame(before, RechargeCenter.getLastOrder());
    }

    @Test
    public void rechargeBeforeSetupFetchesConfigThenPays() throws Exception {
        writeConfig("213");
        // init does not wait, so the recharge is made before the config is stored. It must still
        // fetch the config, take the game name game213 from it and reach billing.
        init("213");
        SingleOperateCenter.getInstance().recharge(activity, "T1", "10");
        idleUntil(() -> !events.isEmpty());

        assertEquals(asList("finished false 未支付"), events);
        assertEquals("game213", RechargeSettings.getCurrent().getGameName());
    }

    @Test
    public void rechargeWithServerDownUsesCachedConfigOrFails() throws Exception {
        // With the server down from the start and nothing stored, the recharge fails with result
        // string 66.
        server.stop();
        init("214");
        SingleOperateCenter.getInstance().recharge(activity, "T1", "10");
        idleUntil(() -> !events.isEmpty());
        assertEquals(asList("finished false " + ResultStrings.resultStrings.get(66)), events);
        SingleOperateCenter.getInstance().destroy();

        // A start with the server back stores key 214's config. After destroy and a second outage,
        // a fresh init recharges from that stored config and still reaches billing.
        startServer();
        writeConfig("214");
        start("214");
        SingleOperateCenter.getInstance().destroy();
        server.stop();
        events.clear();
        init("214");
        SingleOperateCenter.getInstance().recharge(activity, "T1", "10");
        idleUntil(() -> !events.isEmpty());
        assertEquals(asList("finished false 未支付"), events);
    }

    @Test
    public void paidAnswerAsksGameToDeliverGoodsFirst() throws Exception {
        writeConfig("215");
        start("215");
        // The paid answer is static, so it is switched back off in finally to keep later tests
        // seeing unpaid orders.
        RechargeCenter.answerPaid(true);
        try {
            SingleOperateCenter.getInstance().recharge(activity, "T1", "10");
        } finally {
            RechargeCenter.answerPaid(false);
        }
        // On a paid order the game is asked to deliver goods for amount 10 before the finish event
        // arrives.
        assertEquals(asList("deliver true 10", "finished true 支付成功"), events);
    }
}
