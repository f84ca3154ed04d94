/*
 * Robolectric tests for the helpers the screens rely on: UpTools storing serialized objects in
 * SharedPreferences, its word filter, random names and stock search, the MD5 KL/JM pair, and
 * SinaStockInfo quote parsing. The tests stand alone except the search test, which must first run
 * StockMainActive's private initDate so that the maps getStocksMap searches are filled.
 */
package obtaRen.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import obtaRen.control.LikeHashMap;
import obtaRen.control.MD5;
import obtaRen.control.UpTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: stored objects, the word filter, the stock search, the password code, quote lines. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void objectsInPreferencesReadBackAndMissingKeyGivesNull() {
		SharedPreferences pre = RuntimeEnvironment.getApplication().getSharedPreferences("pureStock",
				Context.MODE_PRIVATE);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("p1", new ArrayList<String>(Arrays.asList("a", "评论")));
		UpTools.setObjectinPre(pre, map, "map_listpucomment");
		assertEquals(map, UpTools.getObjectinPre(pre, "map_listpucomment"));
		// A key never written gives null, and so does a plain string that is not in serialized
		// form; neither throws.
		assertNull(UpTools.getObjectinPre(pre, "listforum"));
		pre.edit().putString("listforum", "not serialized").commit();
		assertNull(UpTools.getObjectinPre(pre, "listforum"));
	}

	@Test
	public void filteredWordsTurnIntoStarsAndCleanNamesPass() {
		assertTrue(UpTools.doFilter("你是傻逼吗").contains("*"));
		// Digits and words not on the filter list come back unchanged, as every generated name
		// must.
		assertEquals("老股民2024", UpTools.doFilter("老股民2024"));
		String name = UpTools.getRandomName();
		assertEquals(name, UpTools.doFilter(name));
	}

	@Test
	public void searchFindsByCodePinyinAndNameCappedByCount() throws Exception {
		// the home screen builds the dictionary maps in its initDate
		Method initDate = StockMainActive.class.getDeclaredMethod("initDate");
		// initDate is private, so it is reached by reflection and run on a bare instance that is
		// never launched.
		initDate.setAccessible(true);
		initDate.invoke(new StockMainActive());

		assertEquals("[中国石油,sh601857]", found("601857", true, 6));
		assertEquals("[浦发银行,sh600000]", found("pfyh", true, 6));
		assertEquals("[工商银行,sh601398]", found("工商", true, 6));
		// The count caps the matches: at least four codes in this test begin with 60, yet only 3
		// come back.
		assertEquals(3, ((LikeHashMap) UpTools.getStocksMap("60", true, 3).get(0)).size());
		// less common stocks only when asked for
		assertEquals("[四川长虹,sh600839]", found("scch", true, 6));
		// With nocommon false the same pinyin finds nothing, and no match at all gives null, not
		// an empty Vector.
		assertNull(UpTools.getStocksMap("scch", false, 6));
		assertNull(UpTools.getStocksMap("999999", true, 6));
	}

	private static String found(String like, boolean nocommon, int count) {
		Vector vec = UpTools.getStocksMap(like, nocommon, count);
		return ((LikeHashMap) vec.get(0)).values().toString();
	}

	@Test
	public void passwordCodeIsUndoneByJM() {
		assertEquals("123456", MD5.JM(MD5.KL("123456")));
		assertEquals("股海sh601857", MD5.JM(MD5.KL("股海sh601857")));
		// The encoded text differs from the input, and JM restores it, non-ASCII characters
		// included.
		assertTrue(!MD5.KL("123456").contains("123456"));
	}

	@Test
	public void quoteLinesParseIntoTheFiguresTheListShows() throws Exception {
		SinaStockInfo stock = SinaStockInfo.parseStockInfo("var hq_str_sh601857=\"中国石油,8.10,8.00,8.20,8.30,7.90,"
				+ "8.19,8.20,1000,8200,1,8.19,2,8.18,3,8.17,4,8.16,5,8.15,1,8.20,2,8.21,3,8.22,4,8.23,5,8.24,"
				+ "2026-12-15,15:00:00,00\";", "");
		// The code comes back upper-cased with its prefix; the third field is yesterday's close
		// and the fourth the current price.
		assertEquals("SH601857", stock.getCode());
		assertEquals(8.20f, stock.getNowPrice(), 0.001);
		assertEquals(8.00f, stock.getYestodayPrice(), 0.001);
		assertEquals("2026-12-15", stock.getDate());
		// A short index quote keeps its s_ prefix, puts the change and percent into the buy1 and
		// sell1 prices, and takes its date from the second argument before the @.
		SinaStockInfo index = SinaStockInfo.parseStockInfo(
				"var hq_str_s_sh000001=\"上证指数,3000.50,-12.30,-0.41,100,200\";", "2026-12-15@15:00:00");
		assertEquals("S_SH000001", index.getCode());
		assertEquals(-12.30f, index.getBuy1Price(), 0.001);
		assertEquals(-0.41f, index.getSell1Price(), 0.001);
		assertEquals("2026-12-15", index.getDate());
		// An empty quote body gives null, while a truncated body with a non-number throws
		// ParseStockInfoException.
		assertNull(SinaStockInfo.parseStockInfo("var hq_str_sh600001=\"\";", ""));
		try {
			SinaStockInfo.parseStockInfo("var hq_str_sh601857=\"中国石油,x\";", "");
			fail();
		} catch (SinaStockInfo.ParseStockInfoException e) {
			// a broken line is refused
		}
	}
}
