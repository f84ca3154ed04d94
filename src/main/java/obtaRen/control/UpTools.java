/*
 * Static helpers shared across the app. They store serializable objects in SharedPreferences as
 * Base64 text, mask filtered words, make random display names, turn the built-in code,name lists
 * into maps, take first letters of Chinese text, and search the stock lookup maps. The six public
 * LikeHashMap fields are filled elsewhere, and getStocksMap returns null until map_Code and
 * map_Nocommon_Code are set. The filter pattern is compiled on first use and then reused.
 */
package obtaRen.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Pattern;

public class UpTools {

	public static LikeHashMap map_Code, map_PYin, map_Hzi;
	public static LikeHashMap map_Nocommon_Code, map_Nocommon_PYin, map_Nocommon_Hzi;

	/**
	 * Each entry is a code, a comma and a name; toMap splits it at the first comma.
	 */
	private static final String[] STOCKS = { "sh600000,浦发银行", "sh600036,招商银行",
			"sh601398,工商银行", "sh601288,农业银行", "sh601988,中国银行", "sh601939,建设银行",
			"sh601328,交通银行", "sh600016,民生银行", "sh601166,兴业银行", "sz000001,平安银行",
			"sh601318,中国平安", "sh601628,中国人寿", "sh601857,中国石油", "sh600028,中国石化",
			"sh600519,贵州茅台", "sz000858,五粮液", "sh600030,中信证券", "sz000002,万科A",
			"sh600104,上汽集团", "sh600900,长江电力", "sh601006,大秦铁路", "sh601668,中国建筑",
			"sh601390,中国中铁", "sh601186,中国铁建", "sh601766,中国中车", "sh600050,中国联通",
			"sh601899,紫金矿业", "sh600276,恒瑞医药", "sh600887,伊利股份", "sz000333,美的集团",
			"sz000651,格力电器", "sz002415,海康威视", "sz000725,京东方A", "sz300750,宁德时代(创业板)",
			"sz002594,比亚迪", "sh601012,隆基绿能", "sz000063,中兴通讯", "sh600585,海螺水泥",
			"sz300059,东方财富", "sh601601,中国太保", "sh600048,保利发展", "sz000538,云南白药",
			"s_sh000001,上证指数(沪市大盘)", "s_sz399001,深证成指", "s_sz399006,创业板指" };

	private static final String[] STOCKS_NOCOMMON = { "sh600839,四川长虹", "sz000625,长安汽车",
			"sh600115,中国东航", "sh600029,南方航空", "sz000100,TCL科技", "sh600009,上海机场",
			"sz000069,华侨城A", "sh600018,上港集团", "sz000768,中航西飞", "sh600362,江西铜业",
			"sz000876,新希望", "sh600600,青岛啤酒" };

	private static final String[] FILTER_WORDS = { "傻逼", "他妈的", "操你妈", "草泥马", "法轮功",
			"fuck" };

	// 多音字的首字母：字,字母
	private static final String PY_FIX = "行h长c";

	private static final String[] NAME_A = { "淡定", "快乐", "勇敢", "冷静", "低调", "悠闲" };
	private static final String[] NAME_B = { "股友", "牛人", "小熊", "散户", "老手", "看客" };

	private static Pattern pattern = null;
	private static Random random = new Random();

	public static Object getObjectinPre(SharedPreferences pre, String key) {
		// A missing key and a stored empty string both read as null, as does any failure to decode
		// or deserialize.
		String val = pre.getString(key, "");
		if (val.equals(""))
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
					Base64.decode(val, Base64.DEFAULT)));
			Object ob = in.readObject();
			in.close();
			return ob;
		} catch (Exception e) {
			return null;
		}
	}

	public static void setObjectinPre(SharedPreferences pre, Object ob, String key) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(baos);
			out.writeObject(ob);
			out.close();
			// commit writes synchronously. On any failure the stack trace is printed and the old
			// value stays.
			pre.edit().putString(key,
					new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT)))
					.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void initPattern() {
		if (pattern != null)
			return;
		StringBuilder sb = new StringBuilder();
		for (String w : FILTER_WORDS) {
			if (sb.length() > 0)
				sb.append("|");
			sb.append(Pattern.quote(w));
		}
		// Each word is quoted so it matches literally, and the alternation ignores case for Latin
		// letters.
		pattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
	}

	public static String doFilter(String str) {
		initPattern();
		// Each match becomes a single asterisk, however long the match is.
		return pattern.matcher(str).replaceAll("*");
	}

	public static String getRandomName() {
		// Gives names such as 淡定股友42. The number runs from 0 to 9999, so repeats are possible.
		return NAME_A[random.nextInt(NAME_A.length)]
				+ NAME_B[random.nextInt(NAME_B.length)] + random.nextInt(10000);
	}

	public static Map<String, String> setStocksMap() {
		return toMap(STOCKS);
	}

	public static Map<String, String> setStocksMapNocommon() {
		return toMap(STOCKS_NOCOMMON);
	}

	private static Map<String, String> toMap(String[] list) {
		Map<String, String> map = new HashMap<String, String>();
		for (String s : list) {
			int i = s.indexOf(",");
			// A later duplicate code overwrites the earlier name.
			map.put(s.substring(0, i), s.substring(i + 1));
		}
		return map;
	}

	public static String getAllFirstLetter(String str) {
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			// PY_FIX alternates a character and its letter, so only an even index marks a listed
			// character. Example: 长 at index 2 gives c, while 江 falls back to pinyin4j's first
			// reading and gives j. Characters with no pinyin, such as digits or Latin letters, are
			// kept lowercased.
			int i = PY_FIX.indexOf(c);
			String[] py = PinyinHelper.toHanyuPinyinStringArray(c);
			if (i > -1 && i % 2 == 0)
				sb.append(PY_FIX.charAt(i + 1));
			else if (py != null && py.length > 0)
				sb.append(py[0].charAt(0));
			else
				sb.append(Character.toLowerCase(c));
		}
		return sb.toString();
	}

	public static Vector getStocksMap(String likestr, boolean ifReadNocommon, int count) {
		// Picks a pair of maps from the form of the search text: digits use the Code pair, text
		// accepted by LikeHashMap.ifZM the PYin pair, anything else the Hzi pair.
		if (map_Code == null || map_Nocommon_Code == null)
			return null;
		LikeHashMap common, nocommon;
		if (LikeHashMap.ifZM(likestr)) {
			common = map_PYin;
			nocommon = map_Nocommon_PYin;
		} else if (likestr.matches("[0-9]+")) {
			common = map_Code;
			nocommon = map_Nocommon_Code;
		} else {
			common = map_Hzi;
			nocommon = map_Nocommon_Hzi;
		}
		LikeHashMap result = common.get(likestr, true, count);
		// The rarer list only supplies what the common list left short of count.
		if (result.size() < count && ifReadNocommon) {
			LikeHashMap more = nocommon.get(likestr, true, count - result.size());
			// The returned flag becomes whether the rarer list added anything; a false argument
			// stays false.
			ifReadNocommon = more.size() > 0;
			result.putAll(more);
		}
		if (result.size() == 0)
			return null;
		// Element 0 is the merged result and element 1 the boolean flag; the method returns null
		// when nothing matched.
		Vector vec = new Vector();
		vec.add(result);
		vec.add(ifReadNocommon);
		return vec;
	}

	public static boolean isWiFiActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returns false when there is no active network at all.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
