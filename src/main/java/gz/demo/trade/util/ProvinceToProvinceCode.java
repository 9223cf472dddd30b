/*
 * Maps a Chinese province name to its two-digit code. It is the inverse of ProvinceCodeToProvince,
 * and those two tables and the list in GetProvince must change together when a province is added
 * or renumbered.
 */
package gz.demo.trade.util;

/**
 * 根据省份的具体省份来判断省份的Code
 */
public class ProvinceToProvinceCode {
	public static String toProvinceCode(String province) {
		// Stays null when no branch matches, so callers must handle a null code.
		String result = null;
		// Matching is exact string equality: '北京市', or a name with surrounding spaces, returns
		// null. A null argument throws NullPointerException at the first equals call.
		if (province.equals("安徽省")) {
			result = "00";
		} else if (province.equals("北京")) {
			result = "01";
		} else if (province.equals("重庆")) {
			result = "02";
		} else if (province.equals("福建省")) {
			result = "03";
		} else if (province.equals("甘肃省")) {
			result = "04";
		} else if (province.equals("广东省")) {
			result = "05";
		} else if (province.equals("广西壮族自治区")) {
			result = "06";
		} else if (province.equals("贵州省")) {
			result = "07";
		} else if (province.equals("海南省")) {
			result = "08";
		} else if (province.equals("河北省")) {
			result = "09";
		} else if (province.equals("河南省")) {
			result = "10";
		} else if (province.equals("黑龙江省")) {
			result = "11";
		} else if (province.equals("湖北省")) {
			result = "12";
		} else if (province.equals("湖南省")) {
			result = "13";
		} else if (province.equals("吉林省")) {
			result = "14";
			
		} else if (province.equals("江苏省")) {
			result = "15";
		} else if (province.equals("江西省")) {
			result = "16";
		} else if (province.equals("辽宁省")) {
			result = "17";
		} else if (province.equals("内蒙古自治区")) {
			result = "18";
		} else if (province.equals("宁夏回族自治区")) {
			result = "19";
		} else if (province.equals("青海省")) {
			result = "20";
			
		} else if (province.equals("山东省")) {
			result = "21";
		} else if (province.equals("山西省")) {
			result = "22";
		} else if (province.equals("陕西省")) {
			result = "23";
		} else if (province.equals("上海")) {
			result = "24";
		} else if (province.equals("四川省")) {
			result = "25";
		} else if (province.equals("天津")) {
			result = "26";
			
		} else if (province.equals("西藏自治区")) {
			result = "27";
		} else if (province.equals("新疆维吾尔自治区")) {
			result = "28";
		} else if (province.equals("云南省")) {
			result = "29";
		} else if (province.equals("浙江省")) {
			result = "30";
		}
		return result;
	}
}
