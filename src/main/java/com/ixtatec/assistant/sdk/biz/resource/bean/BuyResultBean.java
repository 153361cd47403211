package com.ixtatec.assistant.sdk.biz.resource.bean;

import java.io.Serializable;

/**
 * Response envelope of unlocking a commodity with coins: rc 0 when unlocked, with the coins it
 * cost and the coins the account has left.
 */
public class BuyResultBean implements Serializable {
    private int rc;
    private String msg;
    private DataBean data;

    public static class DataBean implements Serializable {
        private String commodityId;
        private int coins;
        private int coinsLeft;

        public String getCommodityId() {
            return commodityId;
        }

        public int getCoins() {
            return coins;
        }

        public int getCoinsLeft() {
            return coinsLeft;
        }
    }

    public DataBean getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public int getRc() {
        return rc;
    }
}
