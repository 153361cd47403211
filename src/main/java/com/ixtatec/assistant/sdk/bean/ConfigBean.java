/*
 * Models a configuration response as a tree of Android Parcelable objects. A result code and
 * message wrap ConfigData, which holds a Config of link strings with a Share block, a BackupRule
 * whose BackupFiles group three include/exclude string-list sets, and Tips with an OptionInfo.
 * Each class writes its fields in writeToParcel and rebuilds them in a protected Parcel
 * constructor reached through its static CREATOR. Children are nested with writeParcelable and
 * readParcelable, so one call moves the whole tree. Reads must follow the write order field for
 * field, because a Parcel is a sequential stream with no field names.
 */
package com.ixtatec.assistant.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Top-level envelope: rc and msg are written before data, and the Parcel constructor reads them
 * back in that same order. msg has no getter here but is still carried through the parcel.
 */
public class ConfigBean implements Parcelable {
    private int rc;
    private String msg;
    /**
     * This may be null. writeParcelable then records a null marker and readParcelable returns null
     * on the way back, so callers of getData must check for null.
     */
    private ConfigData data;

    public int getRc() {
        return rc;
    }

    public ConfigData getData() {
        return data;
    }

    /**
     * Holds three sections in the fixed order config, suitRule, tips, which both writeToParcel and
     * the Parcel constructor follow.
     */
    public static class ConfigData implements Parcelable {
        private Config config;
        private BackupRule suitRule;
        private Tips tips;


        public Config getConfig() {
            return config;
        }

        public BackupRule getSuitRule() {
            return suitRule;
        }

        public Tips getTips() {
            return tips;
        }

        public ConfigData() {
        }

        @Override
        public int describeContents() {
            // Zero means the parcel carries no file descriptors. That fits, since every field in
            // this tree is a string, an int, a list of strings or a nested Parcelable.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Each child is written together with its class name, so readParcelable can locate
            // that class's CREATOR. The flags are passed down unchanged to the nested writes.
            dest.writeParcelable(this.config, flags);
            dest.writeParcelable(this.suitRule, flags);
            dest.writeParcelable(this.tips, flags);
        }

        protected ConfigData(Parcel in) {
            // Each read passes the loader of the expected class so the named CREATOR can be
            // resolved. Swapping two of these lines would assign a parcel of the wrong class to a
            // field and fail with a ClassCastException.
            this.config = in.readParcelable(Config.class.getClassLoader());
            this.suitRule = in.readParcelable(BackupRule.class.getClassLoader());
            this.tips = in.readParcelable(Tips.class.getClassLoader());
        }

        /**
         * Android finds this field by the exact name CREATOR through reflection when unparceling.
         * newArray only allocates an empty array of the requested size.
         */
        public static final Creator<ConfigData> CREATOR = new Creator<ConfigData>() {
            @Override
            public ConfigData createFromParcel(Parcel source) {
                return new ConfigData(source);
            }

            @Override
            public ConfigData[] newArray(int size) {
                return new ConfigData[size];
            }
        };
    }

    /**
     * Leaves rc at 0 and both references null, so a bean built this way parcels as the int 0
     * followed by two null markers.
     */
    public ConfigBean() {
    }

    /**
     * Reads back in write order: an int, then a string, then the nested ConfigData. For example,
     * rc 0 and msg "ok" come out exactly as writeToParcel put them in.
     */
    protected ConfigBean(Parcel in) {
        this.rc = in.readInt();
        this.msg = in.readString();
        this.data = in.readParcelable(ConfigData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order int, string, parcelable is the contract with the Parcel constructor. A new
        // field must be appended in the same position in both places.
        dest.writeInt(this.rc);
        dest.writeString(this.msg);
        dest.writeParcelable(this.data, flags);
    }

    public static final Creator<ConfigBean> CREATOR = new Creator<ConfigBean>() {
        @Override
        public ConfigBean createFromParcel(Parcel source) {
            return new ConfigBean(source);
        }

        @Override
        public ConfigBean[] newArray(int size) {
            return new ConfigBean[size];
        }
    };

    /**
     * Holds the same three include/exclude groups as BackupRule.BackupFiles, but through its own
     * nested types. Those are distinct classes from the BackupRule ones despite sharing names.
     * This class exposes no getters.
     */
    public static class BackupFileInfo implements Parcelable {
        private DataData data;
        private SdcardData sdcardData;
        private SdcardRoot sdcardRoot;

        public static class SdcardRoot implements Parcelable {
            /**
             * Either list may be null. writeStringList then writes a length of -1 and
             * createStringArrayList returns null, so null survives the round trip instead of
             * becoming an empty list.
             */
            private List<String> include;
            private List<String> exclude;

            public SdcardRoot() {
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // include is always written before exclude, and the Parcel constructor below
                // depends on that order.
                dest.writeStringList(this.include);
                dest.writeStringList(this.exclude);
            }

            protected SdcardRoot(Parcel in) {
                // Rebuilds each list as a new ArrayList. A written list ["a","b"] is stored as the
                // count 2 followed by the two strings, and is read back in that order.
                this.include = in.createStringArrayList();
                this.exclude = in.createStringArrayList();
            }

            public static final Creator<SdcardRoot> CREATOR = new Creator<SdcardRoot>() {
                @Override
                public SdcardRoot createFromParcel(Parcel source) {
                    return new SdcardRoot(source);
                }

                @Override
                public SdcardRoot[] newArray(int size) {
                    return new SdcardRoot[size];
                }
            };
        }

        public static class SdcardData implements Parcelable {
            private List<String> include;
            private List<String> exclude;

            /**
             * This is the only constructor, and it is protected and takes a Parcel. Code outside
             * this package and its subclasses therefore obtains instances through CREATOR.
             */
            protected SdcardData(Parcel in) {
                this.include = in.createStringArrayList();
                this.exclude = in.createStringArrayList();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeStringList(this.include);
                dest.writeStringList(this.exclude);
            }

            public static final Creator<SdcardData> CREATOR = new Creator<SdcardData>() {
                @Override
                public SdcardData createFromParcel(Parcel source) {
                    return new SdcardData(source);
                }

                @Override
                public SdcardData[] newArray(int size) {
                    return new SdcardData[size];
                }
            };
        }

        /**
         * A plain include/exclude pair with a public no-arg constructor. Unlike SdcardData it can
         * be created directly, and both lists then start as null.
         */
        public static class DataData implements Parcelable {
            private List<String> include;
            private List<String> exclude;

            public DataData() {
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeStringList(this.include);
                dest.writeStringList(this.exclude);
            }

            protected DataData(Parcel in) {
                this.include = in.createStringArrayList();
                this.exclude = in.createStringArrayList();
            }

            public static final Creator<DataData> CREATOR = new Creator<DataData>() {
                @Override
                public DataData createFromParcel(Parcel source) {
                    return new DataData(source);
                }

                @Override
                public DataData[] newArray(int size) {
                    return new DataData[size];
                }
            };
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Inside BackupFileInfo the names DataData, SdcardData and SdcardRoot resolve to its
            // own nested classes. These writes and the matching reads in the Parcel constructor
            // therefore use those types, not BackupRule's.
            dest.writeParcelable(this.data, flags);
            dest.writeParcelable(this.sdcardData, flags);
            dest.writeParcelable(this.sdcardRoot, flags);
        }

        public BackupFileInfo() {
        }

        protected BackupFileInfo(Parcel in) {
            this.data = in.readParcelable(DataData.class.getClassLoader());
            this.sdcardData = in.readParcelable(SdcardData.class.getClassLoader());
            this.sdcardRoot = in.readParcelable(SdcardRoot.class.getClassLoader());
        }

        public static final Creator<BackupFileInfo> CREATOR = new Creator<BackupFileInfo>() {
            @Override
            public BackupFileInfo createFromParcel(Parcel source) {
                return new BackupFileInfo(source);
            }

            @Override
            public BackupFileInfo[] newArray(int size) {
                return new BackupFileInfo[size];
            }
        };
    }

    /**
     * Wraps one BackupFiles. ConfigData stores this type as suitRule, and getters lead from here
     * down to each include and exclude list.
     */
    public static class BackupRule implements Parcelable {
        private BackupFiles files;

        public BackupFiles getFiles() {
            return files;
        }

        /**
         * Uses the same parcel layout as the other include/exclude holders: the include list
         * first, then the exclude list.
         */
        public static class SdcardRoot implements Parcelable {
            private List<String> include;
            private List<String> exclude;

            /**
             * Returns the stored list itself. It is null if it was null when parceled, and edits
             * by the caller change this object.
             */
            public List<String> getInclude() {
                return include;
            }

            public List<String> getExclude() {
                return exclude;
            }

            public SdcardRoot() {
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeStringList(this.include);
                dest.writeStringList(this.exclude);
            }

            protected SdcardRoot(Parcel in) {
                this.include = in.createStringArrayList();
                this.exclude = in.createStringArrayList();
            }

            public static final Creator<SdcardRoot> CREATOR = new Creator<SdcardRoot>() {
                @Override
                public SdcardRoot createFromParcel(Parcel source) {
                    return new SdcardRoot(source);
                }

                @Override
                public SdcardRoot[] newArray(int size) {
                    return new SdcardRoot[size];
                }
            };
        }

        public static class SdcardData implements Parcelable {
            private List<String> include;
            private List<String> exclude;

            /**
             * The only constructor is protected and Parcel-based, so instances come from CREATOR
             * during unparceling or from code in this package.
             */
            protected SdcardData(Parcel in) {
                this.include = in.createStringArrayList();
                this.exclude = in.createStringArrayList();
            }

            public List<String> getInclude() {
                return include;
            }

            public List<String> getExclude() {
                return exclude;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeStringList(this.include);
                dest.writeStringList(this.exclude);
            }

            public static final Creator<SdcardData> CREATOR = new Creator<SdcardData>() {
                @Override
                public SdcardData createFromParcel(Parcel source) {
                    return new SdcardData(source);
                }

                @Override
                public SdcardData[] newArray(int size) {
                    return new SdcardData[size];
                }
            };
        }

        /**
         * Returned by BackupFiles.getData. This class has no setters, so both lists are null after
         * the no-arg constructor and are filled only by the Parcel constructor.
         */
        public static class DataData implements Parcelable {
            private List<String> include;
            private List<String> exclude;

            public List<String> getInclude() {
                return include;
            }

            public List<String> getExclude() {
                return exclude;
            }

            public DataData() {
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeStringList(this.include);
                dest.writeStringList(this.exclude);
            }

            protected DataData(Parcel in) {
                this.include = in.createStringArrayList();
                this.exclude = in.createStringArrayList();
            }

            public static final Creator<DataData> CREATOR = new Creator<DataData>() {
                @Override
                public DataData createFromParcel(Parcel source) {
                    return new DataData(source);
                }

                @Override
                public DataData[] newArray(int size) {
                    return new DataData[size];
                }
            };
        }

        /**
         * Groups three include/exclude pairs in the order data, sdcardData, sdcardRoot. Any of the
         * three comes back null if it was null when written.
         */
        public static class BackupFiles implements Parcelable {
            private DataData data;
            private SdcardData sdcardData;
            private SdcardRoot sdcardRoot;

            public DataData getData() {
                return data;
            }

            public SdcardData getSdcardData() {
                return sdcardData;
            }

            public SdcardRoot getSdcardRoot() {
                return sdcardRoot;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeParcelable(this.data, flags);
                dest.writeParcelable(this.sdcardData, flags);
                dest.writeParcelable(this.sdcardRoot, flags);
            }

            public BackupFiles() {
            }

            /**
             * Each loader argument names BackupRule's own nested type, matching the class names
             * that writeToParcel recorded.
             */
            protected BackupFiles(Parcel in) {
                this.data = in.readParcelable(DataData.class.getClassLoader());
                this.sdcardData = in.readParcelable(SdcardData.class.getClassLoader());
                this.sdcardRoot = in.readParcelable(SdcardRoot.class.getClassLoader());
            }

            public static final Creator<BackupFiles> CREATOR = new Creator<BackupFiles>() {
                @Override
                public BackupFiles createFromParcel(Parcel source) {
                    return new BackupFiles(source);
                }

                @Override
                public BackupFiles[] newArray(int size) {
                    return new BackupFiles[size];
                }
            };
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the files field is parceled, so a BackupRule round-trips as a single nested
            // parcelable or a null marker.
            dest.writeParcelable(this.files, flags);
        }

        public BackupRule() {
        }

        protected BackupRule(Parcel in) {
            this.files = in.readParcelable(BackupFiles.class.getClassLoader());
        }

        public static final Creator<BackupRule> CREATOR = new Creator<BackupRule>() {
            @Override
            public BackupRule createFromParcel(Parcel source) {
                return new BackupRule(source);
            }

            @Override
            public BackupRule[] newArray(int size) {
                return new BackupRule[size];
            }
        };
    }

    /**
     * Carries an OptionInfo and two strings. Only the OptionInfo has a getter, but the two strings
     * still travel through the parcel.
     */
    public static class Tips implements Parcelable {
        private OptionInfo option_info;
        private String qq_key;
        private String qq_group;

        public OptionInfo getOptionInfo() {
            return option_info;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The nested object goes first, then the two strings, and the Parcel constructor reads
            // them in the same order. Reordering either side would misalign every later read.
            dest.writeParcelable(this.option_info, flags);
            dest.writeString(this.qq_key);
            dest.writeString(this.qq_group);
        }

        public Tips() {
        }

        protected Tips(Parcel in) {
            this.option_info = in.readParcelable(OptionInfo.class.getClassLoader());
            this.qq_key = in.readString();
            this.qq_group = in.readString();
        }

        public static final Creator<Tips> CREATOR = new Creator<Tips>() {
            @Override
            public Tips createFromParcel(Parcel source) {
                return new Tips(source);
            }

            @Override
            public Tips[] newArray(int size) {
                return new Tips[size];
            }
        };
    }

    /**
     * Two strings, title then desc, written and read in that order. Either may be null and comes
     * back null.
     */
    public static class OptionInfo implements Parcelable {
        private String title;
        private String desc;

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return desc;
        }

        public OptionInfo() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeString(this.desc);
        }

        protected OptionInfo(Parcel in) {
            this.title = in.readString();
            this.desc = in.readString();
        }

        public static final Creator<OptionInfo> CREATOR = new Creator<OptionInfo>() {
            @Override
            public OptionInfo createFromParcel(Parcel source) {
                return new OptionInfo(source);
            }

            @Override
            public OptionInfo[] newArray(int size) {
                return new OptionInfo[size];
            }
        };
    }

    /**
     * Seven strings followed by a nested Share. privacyPolicyUrl and contactEmail have no getter
     * here but still occupy their slots in the parcel, so removing one means removing both its
     * write and its read.
     */
    public static class Config implements Parcelable {
        private String privacyPolicyUrl;
        private String disclaimerUrl;
        private String fbPageUrl;
        private String contactEmail;
        private String fbPageId;
        private String aboutUsUrl;
        private String levelInstructionUrl;
        private Share share;

        public String getDisclaimerUrl() {
            return disclaimerUrl;
        }

        public String getFbPageUrl() {
            return fbPageUrl;
        }

        public String getFbPageId() {
            return fbPageId;
        }

        public String getAboutUsUrl() {
            return aboutUsUrl;
        }

        public String getLevelInstructionUrl() {
            return levelInstructionUrl;
        }

        public Share getShare() {
            return share;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The Parcel constructor mirrors this write order line for line. For example,
            // disclaimerUrl is the second string written, so it must be the second readString
            // there.
            dest.writeString(this.privacyPolicyUrl);
            dest.writeString(this.disclaimerUrl);
            dest.writeString(this.fbPageUrl);
            dest.writeString(this.contactEmail);
            dest.writeString(this.fbPageId);
            dest.writeString(this.aboutUsUrl);
            dest.writeString(this.levelInstructionUrl);
            dest.writeParcelable(this.share, flags);
        }

        public Config() {
        }

        protected Config(Parcel in) {
            this.privacyPolicyUrl = in.readString();
            this.disclaimerUrl = in.readString();
            this.fbPageUrl = in.readString();
            this.contactEmail = in.readString();
            this.fbPageId = in.readString();
            this.aboutUsUrl = in.readString();
            this.levelInstructionUrl = in.readString();
            this.share = in.readParcelable(Share.class.getClassLoader());
        }

        public static final Creator<Config> CREATOR = new Creator<Config>() {
            @Override
            public Config createFromParcel(Parcel source) {
                return new Config(source);
            }

            @Override
            public Config[] newArray(int size) {
                return new Config[size];
            }
        };
    }

    /**
     * Five strings, parceled in the order url, iconUrl, title, bannerUrl, desc, each readable
     * through a plain getter.
     */
    public static class Share implements Parcelable {
        private String url;
        private String iconUrl;
        private String title;
        private String bannerUrl;
        private String desc;

        public String getUrl() {
            return url;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getBannerUrl() {
            return bannerUrl;
        }

        public String getDesc() {
            return desc;
        }

        public Share() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.url);
            dest.writeString(this.iconUrl);
            dest.writeString(this.title);
            dest.writeString(this.bannerUrl);
            dest.writeString(this.desc);
        }

        /**
         * Reads the five strings by position. Because every field is a String, swapping two reads
         * would not throw; it would quietly put, for instance, the title into iconUrl.
         */
        protected Share(Parcel in) {
            this.url = in.readString();
            this.iconUrl = in.readString();
            this.title = in.readString();
            this.bannerUrl = in.readString();
            this.desc = in.readString();
        }

        public static final Creator<Share> CREATOR = new Creator<Share>() {
            @Override
            public Share createFromParcel(Parcel source) {
                return new Share(source);
            }

            @Override
            public Share[] newArray(int size) {
                return new Share[size];
            }
        };
    }
}
