/*
 * Maps a two-digit province code from '00' to '30' back to its Chinese name. It is the inverse of
 * ProvinceToProvinceCode and matches the list in GetProvince. Codes it does not know give null.
 */
package gz.demo.trade.util;

/**
 * 根据省份的Code来判断具体省份
 */
public class ProvinceCodeToProvince {
	public static String toProvince(String code) {
		String result = null;
		// Parsing first lets unpadded input work: '5' becomes 5 and then '05', which gives 广东省.
		// Non-numeric or null input throws NumberFormatException.
		int codes = Integer.parseInt(code);
		// Only values below 10 are rewritten. '010' stays '010' and matches nothing, and -1
		// becomes '0-1', so both give null.
		if (codes < 10) {
			code = "0" + codes + "";
		}
		if (code.equals("00")) {
			result = "安徽省";
		} else if (code.equals("01")) {
			result = "北京";
		} else if (code.equals("02")) {
			result = "重庆";
		} else if (code.equals("03")) {
			result = "福建省";
		} else if (code.equals("04")) {
			result = "甘肃省";
		} else if (code.equals("05")) {
			result = "广东省";
		} else if (code.equals("06")) {
			result = "广西壮族自治区";
		} else if (code.equals("07")) {
			result = "贵州省";
		} else if (code.equals("08")) {
			result = "海南省";
		} else if (code.equals("09")) {
			result = "河北省";
		} else if (code.equals("10")) {
			result = "河南省";
		} else if (code.equals("11")) {
			result = "黑龙江省";
		} else if (code.equals("12")) {
			result = "湖北省";
		} else if (code.equals("13")) {
			result = "湖南省";
		} else if (code.equals("14")) {
			result = "吉林省";
			
		} else if (code.equals("15")) {
			result = "江苏省";
		} else if (code.equals("16")) {
			result = "江西省";
		} else if (code.equals("17")) {
			result = "辽宁省";
		} else if (code.equals("18")) {
			result = "内蒙古自治区";
		} else if (code.equals("19")) {
			result = "宁夏回族自治区";
		} else if (code.equals("20")) {
			result = "青海省";
			
		} else if (code.equals("21")) {
			result = "山东省";
		} else if (code.equals("22")) {
			result = "山西省";
		} else if (code.equals("23")) {
			result = "陕西省";
		} else if (code.equals("24")) {
			result = "上海";
		} else if (code.equals("25")) {
			result = "四川省";
		} else if (code.equals("26")) {
			result = "天津";
			
		} else if (code.equals("27")) {
			result = "西藏自治区";
		} else if (code.equals("28")) {
			result = "新疆维吾尔自治区";
		} else if (code.equals("29")) {
			result = "云南省";
		} else if (code.equals("30")) {
			result = "浙江省";
		}
		return result;
	}
}
