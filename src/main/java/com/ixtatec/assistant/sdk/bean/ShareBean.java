package com.ixtatec.assistant.sdk.bean;

import java.io.Serializable;

/**
 * Response envelope of the share data: the link, its text and icon.
 */
public class ShareBean implements Serializable {
    private int rc;
    private String msg;
    private DataBean data;

    public static class DataBean implements Serializable {
        private ShareDataBean share_data;

        public ShareDataBean getShare_data() {
            return share_data;
        }

        public static class ShareDataBean implements Serializable {
            private String url;
            private String desc;
            private String title;
            private String icon;

            public String getUrl() {
                return url;
            }

            public String getDesc() {
                return desc;
            }

            public String getTitle() {
                return title;
            }

            public String getIcon() {
                return icon;
            }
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
