/*
 * Holds the charge-list reply that ChargeListLoader builds through JsonParser.fromJson: a result
 * code, a message and a DataBean whose list of ChargeBean entries gives each item's id, title, two
 * prices and a discount flag. DataBean and ChargeBean are non-static inner classes, so each
 * instance keeps a reference to its enclosing object, and serializing one also serializes that
 * outer object.
 */
package com.melvabex.sdk.business.iab.oversea.subscribe.loader;

import java.io.Serializable;
import java.util.List;

/**
 * 订阅商品bean
 */
public class OrderBean implements Serializable{

	private int rc;
	private String msg;
	private DataBean data;

	public DataBean getData() {
		return data;
	}

	public String getMsg() {
		return msg;
	}

	public int getRc() {
		return rc;
	}

	public void setData(DataBean data) {
		this.data = data;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setRc(int rc) {
		this.rc = rc;
	}

	public class DataBean implements Serializable{
		private List<ChargeBean> chargeList;

		public List<ChargeBean> getChargeList() {
			return chargeList;
		}

		public void setChargeList(List<ChargeBean> chargeList) {
			this.chargeList = chargeList;
		}

		public class ChargeBean implements Serializable{
			private String commodityId;
			private String commodityTitle;
			/**
			 * Both prices are kept as strings, and nothing here parses or compares them.
			 */
			private String discountPrice;
			private String originalPrice;
			/**
			 * The accessors are named isDiscount and setDiscount, so JavaBeans introspection sees
			 * a boolean property called discount, not isDiscount.
			 */
			private boolean isDiscount;

			public String getCommodityId() {
				return commodityId;
			}

			public String getCommodityTitle() {
				return commodityTitle;
			}

			public String getDiscountPrice() {
				return discountPrice;
			}

			public String getOriginalPrice() {
				return originalPrice;
			}

			public boolean isDiscount() {
				return isDiscount;
			}

			public void setCommodityId(String commodityId) {
				this.commodityId = commodityId;
			}

			public void setCommodityTitle(String commodityTitle) {
				this.commodityTitle = commodityTitle;
			}

			public void setDiscount(boolean discount) {
				isDiscount = discount;
			}

			public void setDiscountPrice(String discountPrice) {
				this.discountPrice = discountPrice;
			}

			public void setOriginalPrice(String originalPrice) {
				this.originalPrice = originalPrice;
			}
		}
	}
}
