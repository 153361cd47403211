/*
 * Holds a parsed charge-verification reply: a result code rc, a message, and a data part with a
 * token plus the user's account name, coin count and lv. DataBean and UserInfo are inner
 * (non-static) classes, so each instance is tied to an enclosing instance of the class around it.
 */
package com.melvabex.sdk.business.iab.oversea.pay.Bean;

import java.io.Serializable;

public class ChargeVerifyBean implements Serializable {
    private DataBean data;
    private String msg;
    private int rc;

    /**
     * Token has a getter but no setter, so it is set only through the public field.
     */
    public class DataBean implements Serializable {
        public String token;
        public UserInfo userInfo;

        public class UserInfo implements Serializable {
            public String accountName;
            /**
             * Coins and lv default to 0 until set, so a missing value cannot be told apart from a
             * real zero.
             */
            public int coins;
            public int lv;

            public UserInfo() {
            }

            public String getAccountName() {
                return this.accountName;
            }

            public int getCoins() {
                return this.coins;
            }

            public int getLv() {
                return this.lv;
            }

            public void setAccountName(String str) {
                this.accountName = str;
            }

            public void setCoins(int i) {
                this.coins = i;
            }

            public void setLv(int i) {
                this.lv = i;
            }
        }

        public String getToken() {
            return this.token;
        }

        public UserInfo getUserInfo() {
            return this.userInfo;
        }

        public void setUserInfo(UserInfo userInfo) {
            this.userInfo = userInfo;
        }
    }

    public DataBean getData() {
        return this.data;
    }

    public String getMsg() {
        return this.msg;
    }

    public int getRc() {
        return this.rc;
    }

    public void setData(DataBean dataBean) {
        this.data = dataBean;
    }

    public void setMsg(String str) {
        this.msg = str;
    }

    public void setRc(int i) {
        this.rc = i;
    }
}
