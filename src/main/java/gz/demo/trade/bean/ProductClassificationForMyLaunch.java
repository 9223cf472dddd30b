/*
 * Read-only subset of a product's fields; with no setters, values arrive only through reflection
 * such as JSON deserialisation, and a missing key makes its getter return null.
 */
package gz.demo.trade.bean;

/**
 * 我的发布中的一件商品（由Gson填充）
 */
public class ProductClassificationForMyLaunch {
	private String inFrame, title, price, addTime, proIco, orderNum;

	public String getInFrame() {
		return inFrame;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getAddTime() {
		return addTime;
	}

	public String getProIco() {
		return proIco;
	}

	public String getOrderNum() {
		return orderNum;
	}
}
