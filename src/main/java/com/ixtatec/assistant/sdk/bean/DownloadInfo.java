package com.ixtatec.assistant.sdk.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Response envelope of the game versions; the first entry of game_list is the latest version.
 */
public class DownloadInfo implements Serializable {
    private int rc;
    private String msg;
    private DataBean data;

    public static class DataBean implements Serializable {
        private List<GameListBean> game_list;

        public List<GameListBean> getGame_list() {
            return game_list;
        }

        public static class GameListBean implements Serializable {
            private String name;
            private String icon;

            public String getName() {
                return name;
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
