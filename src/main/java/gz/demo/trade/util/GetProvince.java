/*
 * Builds a list of ProvinceAndSchool entries, each with a two-digit code and a province name, by
 * parsing embedded JSON text. getInfo refills the shared static datas list on every call and
 * returns that same list object, so references kept from earlier calls see the new contents.
 */
package gz.demo.trade.util;

import gz.demo.trade.bean.ProvinceAndSchool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetProvince {

	/**
	 * An array of one-element arrays. Each inner object pairs a code from '00' to '30' with a
	 * name, matching ProvinceCodeToProvince and ProvinceToProvinceCode. Parsing relies on org.json
	 * accepting the single quotes and unquoted names.
	 */
	private static String province = "[[{'code':'00','province':安徽省}],[{'code':'01','province':北京}],[{'code':'02','province':重庆}],[{'code':'03','province':福建省}],[{'code':'04','province':甘肃省}],[{'code':'05','province':广东省}],[{'code':'06','province':广西壮族自治区}],[{'code':'07','province':贵州省}],[{'code':'08','province':海南省}],[{'code':'09','province':河北省}],[{'code':'10','province':河南省}],[{'code':'11','province':黑龙江省}],[{'code':'12','province':湖北省}],[{'code':'13','province':湖南省}],[{'code':'14','province':吉林省}],[{'code':'15','province':江苏省}],[{'code':'16','province':江西省}],[{'code':'17','province':辽宁省}],[{'code':'18','province':内蒙古自治区}],[{'code':'19','province':宁夏回族自治区}],[{'code':'20','province':青海省}],[{'code':'21','province':山东省}],[{'code':'22','province':山西省}],[{'code':'23','province':陕西省}],[{'code':'24','province':上海}],[{'code':'25','province':四川省}],[{'code':'26','province':天津}],[{'code':'27','province':西藏自治区}],[{'code':'28','province':新疆维吾尔自治区}],[{'code':'29','province':云南省}],[{'code':'30','province':浙江省}]]";
	private static ProvinceAndSchool pas;
	public static List<ProvinceAndSchool> datas = new ArrayList<ProvinceAndSchool>();
	public static List<ProvinceAndSchool> getInfo() {
		try {
			// Clearing first keeps repeat calls from adding duplicates. If a JSONException occurs,
			// the entries added before the error stay in the list.
			datas.clear();
			JSONArray ar_provinces = new JSONArray(province);
			for (int i = 0; i < ar_provinces.length(); i++) {
				JSONArray ar_province = ar_provinces.getJSONArray(i);
				// The inner loop flattens the nesting. With one object per inner array, this gives
				// 31 entries in code order.
				for (int j = 0; j < ar_province.length(); j++) {
					JSONObject json_province = ar_province.getJSONObject(j);
					String province = json_province.getString("province");
					String code = json_province.getString("code");
					pas = new ProvinceAndSchool();
					pas.setCode(code);
					pas.setProvince(province);
					datas.add(pas);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return datas;
	}
}
