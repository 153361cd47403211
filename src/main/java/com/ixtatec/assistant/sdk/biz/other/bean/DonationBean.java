package com.ixtatec.assistant.sdk.biz.other.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Response envelope of the donation page: its title, text and the items one can donate with.
 */
public class DonationBean implements Serializable {
    private int rc;
    private String msg;
    private DataBean data;

    public static class DataBean implements Serializable {
        private String title;
        private String desc;
        private List<DonateItem> donateList;

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return desc;
        }

        public List<DonateItem> getDonateList() {
            return donateList;
        }
    }

    /**
     * One donation item; commodityId is the store sku it is bought with.
     */
    public static class DonateItem implements Serializable {
        private String commodityId;
        private String commodityTitle;
        private String price;

        public String getCommodityId() {
            return commodityId;
        }

        public String getCommodityTitle() {
            return commodityTitle;
        }

        public String getPrice() {
            return price;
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
