/*
 * Province holder with a code that can only be set and a name that can be set and read;
 * ObainProvince reads only the name.
 */
package gz.demo.trade.bean;

/**
 * 省份：编码与名称
 */
public class ProvinceAndSchool {
	private String code, province;

	public void setCode(String code) {
		this.code = code;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}
}
