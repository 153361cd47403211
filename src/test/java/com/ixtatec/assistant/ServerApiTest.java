package com.ixtatec.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.content.Loader;

import com.google.gson.JsonObject;
import com.ixtatec.assistant.sdk.bean.BoxList;
import com.ixtatec.assistant.sdk.bean.ConfigBean;
import com.ixtatec.assistant.sdk.bean.DownloadInfo;
import com.ixtatec.assistant.sdk.bean.ShareBean;
import com.ixtatec.assistant.sdk.biz.Information.bean.Content;
import com.ixtatec.assistant.sdk.biz.other.bean.DonationBean;
import com.ixtatec.assistant.sdk.biz.resource.bean.BuyResultBean;
import com.ixtatec.assistant.stubserver.BoxServer;
import com.melvabex.sdk.business.iab.oversea.pay.Bean.ChargeVerifyBean;
import com.melvabex.sdk.business.iab.oversea.subscribe.loader.ChargeListLoader;
import com.melvabex.sdk.business.iab.oversea.subscribe.loader.OrderBean;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's server calls, each through its own loader or task, against the box server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    @ClassRule
    public static final BoxServerRule SERVER = new BoxServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadersShowTheServersData() throws Exception {
        BoxList boxes = (BoxList) result(new BoxListLoader(context));
        assertEquals("Popular boxes", boxes.getData().getBoxListTitle());
        assertEquals("Map Box", boxes.getData().getBoxList().get(0).getBoxName());

        DownloadInfo versions = (DownloadInfo) result(new DownloadInfoLoader(context));
        assertEquals("Game 1.20", versions.getData().getGame_list().get(0).getName());

        ShareBean share = (ShareBean) result(new ShareLoader(context));
        assertEquals(0, share.getRc());
        assertEquals(SERVER.server.getUrl() + "/pages/share.html", share.getData().getShare_data().getUrl());
        ConfigBean config = (ConfigBean) result(new ConfigLoader(context));
        assertEquals(share.getData().getShare_data().getIcon(), config.getData().getConfig().getShare().getIconUrl());
        assertEquals("Start the game", config.getData().getTips().getOptionInfo().getTitle());

        Content firstPage = (Content) result(new ContentLoader(context, 0, null, 10));
        assertEquals(10, firstPage.getData().getContentInfos().size());
        assertEquals("1210", firstPage.getData().getContentInfos().get(0).getViewCount());
        String lastId = firstPage.getData().getContentInfos().get(9).getContentId();
        Content nextPage = (Content) result(new ContentLoader(context, 1, lastId, 10));
        assertEquals(2, nextPage.getData().getContentInfos().size());
        assertEquals("Welcome to the box", nextPage.getData().getContentInfos().get(1).getContentTitle());
        Content refreshed = (Content) result(new ContentLoader(context, 0, lastId, 10));
        assertEquals("a12", refreshed.getData().getContentInfos().get(0).getContentId());

        DonationBean donation = (DonationBean) result(new DonationLoader(context));
        assertEquals("Buy us a coffee", donation.getData().getDonateList().get(0).getCommodityTitle());

        OrderBean charges = (OrderBean) result(new ChargeListLoader(context));
        assertFalse(charges.getData().getChargeList().get(0).isDiscount());
        assertTrue(charges.getData().getChargeList().get(1).isDiscount());
    }

    @Test
    public void feedbackLoaderSendsItselfAndTheServerKeepsIt() throws Exception {
        String reply = (String) result(new FeedbackLoader(context, "The map does not load", "me@box.test"));
        assertTrue(reply, reply.contains("\"rc\":0"));
        JsonObject stored = SERVER.server.getFeedback().get(0);
        assertEquals("The map does not load", stored.get("message").getAsString());
        assertEquals("me@box.test", stored.get("contacts").getAsString());
    }

    @Test
    public void loginBuyCoinsAndUnlock() throws Exception {
        String[] login = login("player@box.test");
        assertEquals("player@box.test", login[0]);
        assertEquals("50", login[1]);
        BoxPrefs.setToken(login[2]);

        String orderId = ((com.melvabex.sdk.business.iab.oversea.pay.Bean.OrderBean)
                result(new OrderCreateLoader(context, "coins_550"))).getData().getOrderId();
        String purchase = "{\"developerPayload\":\"" + orderId + "\",\"productId\":\"coins_550\",\"purchaseToken\":\"play-1\"}";
        ChargeVerifyBean wrongToken = (ChargeVerifyBean) result(
                new ChargeVerifyLoader(context, "player@box.test", "coins_550", "play-2", purchase));
        assertNotEquals(0, wrongToken.getRc());
        assertNull(wrongToken.getData());
        ChargeVerifyBean paid = (ChargeVerifyBean) result(
                new ChargeVerifyLoader(context, "player@box.test", "coins_550", "play-1", purchase));
        assertEquals(600, paid.getData().getUserInfo().getCoins());
        ChargeVerifyBean again = (ChargeVerifyBean) result(
                new ChargeVerifyLoader(context, "player@box.test", "coins_550", "play-1", purchase));
        assertNotEquals(0, again.getRc());

        BuyResultBean unlocked = (BuyResultBean) result(new UnlockCommodityLoader(context, "mod_plugin"));
        assertEquals(0, unlocked.getRc());
        assertEquals(480, unlocked.getData().getCoinsLeft());
        assertEquals("480", login("player@box.test")[1]);

        BoxPrefs.setToken(login("newcomer@box.test")[2]);
        BuyResultBean tooDear = (BuyResultBean) result(new UnlockCommodityLoader(context, "mod_plugin"));
        assertNotEquals(0, tooDear.getRc());
        assertEquals(50, tooDear.getData().getCoinsLeft());
    }

    @Test
    public void serverDownGivesNoData() throws Exception {
        BoxServer down = BoxServer.start(BoxServer.DATA_FILE);
        down.stop();
        System.setProperty(ApiClient.BASE_URL_PROPERTY, down.getUrl());
        try {
            assertNull(result(new BoxListLoader(context)));
            assertEquals("error", login("player@box.test")[0]);
        } finally {
            System.setProperty(ApiClient.BASE_URL_PROPERTY, SERVER.server.getUrl());
        }
    }

    /**
     * Logs in as GoogleAccountManager.fetchAccountInfo does; returns name, coins and token, or "error".
     */
    private static String[] login(String account) throws InterruptedException {
        final String[][] got = new String[1][];
        new AccountInfoTask(new AccountInfoCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(String error) {
                got[0] = new String[]{"error"};
            }

            @Override
            public void onSuccess(String accountName, int coinsLeft, String sign) {
                got[0] = new String[]{accountName, String.valueOf(coinsLeft), sign};
            }
        }).execute(new String[]{"/box/account/login", account, "gp"});
        for (int i = 0; i < 500 && got[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return got[0];
    }

    /**
     * The result of the load the loader started itself (its constructor calls forceLoad).
     */
    @SuppressWarnings("unchecked")
    private static Object result(Loader loader) throws InterruptedException {
        final Object[] result = {loader};
        loader.registerListener(0, (done, data) -> result[0] = data);
        for (int i = 0; i < 500 && result[0] == loader; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotEquals("the loader never finished", loader, result[0]);
        return result[0];
    }
}
