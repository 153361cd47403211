package com.ixtatec.assistant.sdk.biz.Information.bean;

import com.melvabex.fusionads.formats.AdItem;

import java.io.Serializable;
import java.util.List;

/**
 * Response envelope of one page of articles. A ContentInfo holds either an article or, made by
 * the list itself, a native ad shown among the articles.
 */
public class Content implements Serializable {
    private int rc;
    private String msg;
    private DataBean data;

    public static class DataBean implements Serializable {
        private List<ContentInfo> contentInfos;

        public List<ContentInfo> getContentInfos() {
            return contentInfos;
        }
    }

    public static class ContentInfo implements Serializable {
        private String contentId;
        private String contentTitle;
        private String contentIcon;
        private String contentDetailUrl;
        private String updateTime;
        private String viewCount;
        // Set only for an ad row; never read from the server's JSON.
        private transient AdItem nativeAd;

        public ContentInfo() {
        }

        public ContentInfo(AdItem nativeAd) {
            this.nativeAd = nativeAd;
        }

        public String getContentId() {
            return contentId;
        }

        public String getContentTitle() {
            return contentTitle;
        }

        public String getContentIcon() {
            return contentIcon;
        }

        public String getContentDetailUrl() {
            return contentDetailUrl;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public String getViewCount() {
            return viewCount;
        }

        public AdItem getNativeAd() {
            return nativeAd;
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
