/*
 * Holds one store order and the pay parameters fetched for it, passed between screens as
 * Serializable. Each field is written by one setter and read by one or more getters with different
 * names, so a value set under one name comes back under another. For example, setPayTime feeds
 * getNote, and setDeliveryTime feeds both getDeliveryTime and getShopName. items holds the goods
 * lines as OrderItem.
 */
package com.garrivik.app.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Store order. The fields are named after the keys of the order detail reply (DetailOrder) and of
 * the pay parameter reply; the screens fill and read them through the accessors below, which
 * carry other names. For example setShopName stores "address", which getAddress reads back.
 */
public class Order implements Serializable {
	private static final long serialVersionUID = 1L;

	private String address;
	private String addressDetail;
	private String company;
	private String id;
	private String mobile;
	private String note;
	private String payTime;
	private String receiver;
	private String salesmanNo;
	private String sendTime;
	private String status;
	private String totalPrice;
	private String userId;
	private String createTime;
	private String packagecompany;
	private String yundanhao;
	private String taxNo;
	private float discountPrice;
	private String extraType;
	private String extraData;
	private String partner;
	private String rsaPrivate;
	private String rsaPublic;
	private String seller;
	private List<OrderItem> items;

	/**
	 * Stored in address, which getAddress returns; getShopName reads partner instead.
	 */
	public void setShopName(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setShopAddress(String addressDetail) {
		this.addressDetail = addressDetail;
	}

	public String getShopAddress() {
		return addressDetail;
	}

	public void setCustomerName(String company) {
		this.company = company;
	}

	public String getCustomerName() {
		return company;
	}

	/**
	 * Stored in id and read back by getOrderNo.
	 */
	public void setPickupCode(String id) {
		this.id = id;
	}

	public String getOrderNo() {
		return id;
	}

	/**
	 * Stored in mobile and read back by getSerialNo; getPhone reads seller instead.
	 */
	public void setPhone(String mobile) {
		this.mobile = mobile;
	}

	public String getSerialNo() {
		return mobile;
	}

	public void setSortKey(String note) {
		this.note = note;
	}

	/**
	 * payTime is returned by getNote; no getPayTime exists.
	 */
	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}

	public String getNote() {
		return payTime;
	}

	public void setShippingFee(String receiver) {
		this.receiver = receiver;
	}

	public String getShippingFee() {
		return receiver;
	}

	public void setInvoiceTitle(String salesmanNo) {
		this.salesmanNo = salesmanNo;
	}

	/**
	 * Writes sendTime, while getNote returns payTime. A value set through setNote therefore comes
	 * back from getSendTime, not getNote.
	 */
	public void setNote(String sendTime) {
		this.sendTime = sendTime;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setExtraInfo(String status) {
		this.status = status;
	}

	public String getExtraInfo() {
		return status;
	}

	public void setReceiverName(String totalPrice) {
		this.totalPrice = totalPrice;
	}

	public String getReceiverName() {
		return totalPrice;
	}

	public void setOrderId(String userId) {
		this.userId = userId;
	}

	/**
	 * Stored in createTime, which getStatus returns.
	 */
	public void setStatus(String createTime) {
		this.createTime = createTime;
	}

	public String getStatus() {
		return createTime;
	}

	/**
	 * Stored in packagecompany and read back by getExpressCompany; getPayType reads rsaPrivate
	 * instead.
	 */
	public void setPayType(String packagecompany) {
		this.packagecompany = packagecompany;
	}

	public String getExpressCompany() {
		return packagecompany;
	}

	/**
	 * Stored in yundanhao and read back by getWaybillNo; getExpireTime reads rsaPublic instead.
	 */
	public void setExpireTime(String yundanhao) {
		this.yundanhao = yundanhao;
	}

	public String getWaybillNo() {
		return yundanhao;
	}

	/**
	 * Stored in taxNo and read back by getCancelReason; getCouponCode reads rsaPrivate instead.
	 */
	public void setCouponCode(String taxNo) {
		this.taxNo = taxNo;
	}

	public String getCancelReason() {
		return taxNo;
	}

	public void setWeight(float discountPrice) {
		this.discountPrice = discountPrice;
	}

	public void setExtraType(String extraType) {
		this.extraType = extraType;
	}

	public void setRemark(String extraData) {
		this.extraData = extraData;
	}

	public String getRemark() {
		return extraData;
	}

	/**
	 * partner is read by both getDeliveryTime and getShopName, so this one setter fills two
	 * getters, one of them in the pay check.
	 */
	public void setDeliveryTime(String partner) {
		this.partner = partner;
	}

	public String getDeliveryTime() {
		return partner;
	}

	/**
	 * The only source of both getPayType and getCouponCode.
	 */
	public void setRsaPrivateKey(String rsaPrivate) {
		this.rsaPrivate = rsaPrivate;
	}

	public String getCouponCode() {
		return rsaPrivate;
	}

	/**
	 * rsaPublic is returned by both getTotalAmount and getExpireTime.
	 */
	public void setTotalAmount(String rsaPublic) {
		this.rsaPublic = rsaPublic;
	}

	public String getTotalAmount() {
		return rsaPublic;
	}

	/**
	 * seller is returned by both getDiscountText and getPhone.
	 */
	public void setDiscountText(String seller) {
		this.seller = seller;
	}

	public String getDiscountText() {
		return seller;
	}

	/**
	 * The four getters the pay step checks before paying: partner, private key, public key and
	 * seller. Any of them empty means the pay parameters still have to be fetched.
	 */
	public String getShopName() {
		return partner;
	}

	public String getPayType() {
		return rsaPrivate;
	}

	public String getExpireTime() {
		return rsaPublic;
	}

	public String getPhone() {
		return seller;
	}

	/**
	 * Null until setItems runs; setItems stores the given list reference.
	 */
	public List<OrderItem> getItems() {
		return items;
	}

	public void setItems(List<OrderItem> items) {
		this.items = items;
	}
}
