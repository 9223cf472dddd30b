/*
 * Reuses the school adapter's single-text rows for provinces by turning each ProvinceAndSchool
 * into its province name before the parent constructor runs.
 */
package gz.demo.trade.adapter;

import android.content.Context;

import gz.demo.trade.bean.ProvinceAndSchool;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品列表按学校筛选的弹窗中的省份列表（显示省份名称）
 */
public class ObainProvince extends ObainSchool {

	public ObainProvince(Context context, List<ProvinceAndSchool> info) {
		super(context, toNames(info));
	}

	/**
	 * Static because it runs before super; it keeps the input order, so row i is the province at
	 * info index i.
	 */
	private static List<String> toNames(List<ProvinceAndSchool> info) {
		List<String> names = new ArrayList<String>();
		for (ProvinceAndSchool p : info) {
			names.add(p.getProvince());
		}
		return names;
	}
}
