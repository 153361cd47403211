/*
 * Holds a parsed order reply: a result code rc, a message, an empty tips part, and data carrying
 * the order id plus a show-message part with a flag and its text. All nested classes are static,
 * so each can be created on its own without an OrderBean.
 */
package com.melvabex.sdk.business.iab.oversea.pay.Bean;

import java.io.Serializable;

public class OrderBean implements Serializable {
    private DataBean data;
    private String msg;
    private int rc;
    private TipsBean tips;

    public static class DataBean implements Serializable {
        private String orderId;
        private ShowMsgBean showMsg;

        public static class ShowMsgBean implements Serializable {
            /**
             * Defaults to false, so the message counts as hidden unless the flag was set.
             */
            private boolean isShow;
            private String msg;

            public String getMsg() {
                return this.msg;
            }

            /**
             * The getter is named isIsShow and pairs with setIsShow for the isShow field.
             */
            public boolean isIsShow() {
                return this.isShow;
            }

            public void setIsShow(boolean z) {
                this.isShow = z;
            }

            public void setMsg(String str) {
                this.msg = str;
            }
        }

        public String getOrderId() {
            return this.orderId;
        }

        public ShowMsgBean getShowMsg() {
            return this.showMsg;
        }

        public void setOrderId(String str) {
            this.orderId = str;
        }

        public void setShowMsg(ShowMsgBean showMsgBean) {
            this.showMsg = showMsgBean;
        }
    }

    /**
     * Has no fields, so a tips value carries nothing beyond whether it is null.
     */
    public static class TipsBean implements Serializable {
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

    public TipsBean getTips() {
        return this.tips;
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

    public void setTips(TipsBean tipsBean) {
        this.tips = tipsBean;
    }
}
