/*
 * Holds a result code, a message and a BoxData payload, where the payload is a title plus a list
 * of BoxInfo entries of three strings each. Every class here implements Serializable, so the whole
 * tree can be written with Java serialization.
 */
package com.ixtatec.assistant.sdk.bean;

import java.io.Serializable;
import java.util.List;

public class BoxList implements Serializable {
    private int rc;
    private String msg;
    private BoxData data;

    public static class BoxData implements Serializable {
        /**
         * This list has no setter in this class, and getBoxList returns the stored reference
         * itself, so changes a caller makes to the returned list show up here.
         */
        private List<BoxInfo> boxList;
        private String boxListTitle;

        public List<BoxInfo> getBoxList() {
            return boxList;
        }

        public String getBoxListTitle() {
            return boxListTitle;
        }

        public void setBoxListTitle(String boxListTitle) {
            this.boxListTitle = boxListTitle;
        }
    }

    public static class BoxInfo implements Serializable {
        /**
         * These fields are package-private, so other classes in this package can read and write
         * them without the accessors below.
         */
        String boxApkName;
        String boxIcon;
        String boxName;

        public String getBoxApkName() {
            return boxApkName;
        }

        public String getBoxIcon() {
            return boxIcon;
        }

        public String getBoxName() {
            return boxName;
        }

        public void setBoxApkName(String boxApkName) {
            this.boxApkName = boxApkName;
        }

        public void setBoxIcon(String boxIcon) {
            this.boxIcon = boxIcon;
        }

        public void setBoxName(String boxName) {
            this.boxName = boxName;
        }
    }

    public BoxData getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public int getRc() {
        return rc;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }
}
