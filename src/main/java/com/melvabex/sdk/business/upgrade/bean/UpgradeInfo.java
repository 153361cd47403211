/*
 * Holds an upgrade-check reply: a result code, a message and an UpgradeData with the latest
 * version's download URL, name, code, description, a store URL and an enforce flag. UpgradeData is
 * a non-static inner class, so each instance keeps a reference to its enclosing UpgradeInfo, which
 * is serialized along with it.
 */
package com.melvabex.sdk.business.upgrade.bean;

import java.io.Serializable;

public class UpgradeInfo implements Serializable{
	/**
	 * Named values for UpgradeData's enforce field, so callers can test enforce against FORCE
	 * rather than a bare 1.
	 */
	public static int FORCE = 1;
	public static int UNFORCE = 0;

	private int rc;
	private String msg;
	private UpgradeData data;

	public UpgradeData getData() {
		return data;
	}

	public String getMsg() {
		return msg;
	}

	public int getRc() {
		return rc;
	}

	public void setData(UpgradeData data) {
		this.data = data;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setRc(int rc) {
		this.rc = rc;
	}

	//升级信息真实数据
	public class UpgradeData implements Serializable{
		//升级地址
		private String latestUrl;
		//版本名字
		private String latestVerName;
		//版本号
		private int latestVerCode;
		//更新描述
		private String latestDes;
		//是否强制更新，1：强制，0：非强制
		private int enforce;
		//GP市场地址
		private String gpMarketUrl;

		public int getEnforce() {
			return enforce;
		}

		public String getGpMarketUrl() {
			return gpMarketUrl;
		}

		public String getLatestDes() {
			return latestDes;
		}

		public String getLatestUrl() {
			return latestUrl;
		}

		/**
		 * Kept as an int so it can be compared numerically with an installed version code, unlike
		 * the free-form latestVerName.
		 */
		public int getLatestVerCode() {
			return latestVerCode;
		}

		public String getLatestVerName() {
			return latestVerName;
		}

		public void setEnforce(int enforce) {
			this.enforce = enforce;
		}

		public void setGpMarketUrl(String gpMarketUrl) {
			this.gpMarketUrl = gpMarketUrl;
		}

		public void setLatestDes(String latestDes) {
			this.latestDes = latestDes;
		}

		public void setLatestUrl(String latestUrl) {
			this.latestUrl = latestUrl;
		}

		public void setLatestVerCode(int latestVerCode) {
			this.latestVerCode = latestVerCode;
		}

		public void setLatestVerName(String latestVerName) {
			this.latestVerName = latestVerName;
		}
	}
}
