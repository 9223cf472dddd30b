/*
 * Serializable product record of sixteen string fields, each with a getter and setter.
 * HomeActivity builds a list of these from the server's resData through JsonUtil and a Gson
 * TypeToken. It then passes the whole list to the product screen as one Intent extra.
 */
package gz.demo.trade.bean;

import java.io.Serializable;

/**
 * 商品信息，字段名与服务器返回的JSON一致
 */
public class ProductClassification implements Serializable {
	/**
	 * A fixed id stops Java serialisation from deriving one from the class shape; without it,
	 * changing the fields would make earlier serialised data unreadable.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Every value, price and time included, is a raw string as received, and any key missing from
	 * the JSON leaves its field null. The six separate image fields match the six-picture limit in
	 * ImageActivity.
	 */
	private String orderNum, uid, type, title, price, dealSchool, content, addTime, inFrame, proIco, img1, img2, img3, img4, img5, img6;

	public String getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getDealSchool() {
		return dealSchool;
	}

	public void setDealSchool(String dealSchool) {
		this.dealSchool = dealSchool;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getInFrame() {
		return inFrame;
	}

	public void setInFrame(String inFrame) {
		this.inFrame = inFrame;
	}

	public String getProIco() {
		return proIco;
	}

	public void setProIco(String proIco) {
		this.proIco = proIco;
	}

	public String getImg1() {
		return img1;
	}

	public void setImg1(String img1) {
		this.img1 = img1;
	}

	public String getImg2() {
		return img2;
	}

	public void setImg2(String img2) {
		this.img2 = img2;
	}

	public String getImg3() {
		return img3;
	}

	public void setImg3(String img3) {
		this.img3 = img3;
	}

	public String getImg4() {
		return img4;
	}

	public void setImg4(String img4) {
		this.img4 = img4;
	}

	public String getImg5() {
		return img5;
	}

	public void setImg5(String img5) {
		this.img5 = img5;
	}

	public String getImg6() {
		return img6;
	}

	public void setImg6(String img6) {
		this.img6 = img6;
	}
}
