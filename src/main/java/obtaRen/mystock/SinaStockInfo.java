/*
 * Holds one parsed quote. parseStockInfo fills a record from a quote line, while
 * parseStockInfoInit makes one with only code and name and zero prices. Only nodeSize can change
 * after creation, and the class is Serializable.
 */
package obtaRen.mystock;

import java.io.Serializable;

/**
 * One quote line. Indexes (S_SH/S_SZ) keep their change in buy 1 and its percent in sell 1.
 */
public class SinaStockInfo implements Serializable {

	public static class ParseStockInfoException extends Exception {
		public ParseStockInfoException(String msg) {
			super(msg);
		}
	}

	private String code = "", name = "", date = "", time = "", nodeSize = "";
	private float nowPrice, todayPrice, yestodayPrice, highestPrice,
			lowestPrice, buy1Price, sell1Price;
	private long tradeCount;
	private double tradeMoney;

	public static SinaStockInfo parseStockInfoInit(String code, String name)
			throws ParseStockInfoException {
		SinaStockInfo si = new SinaStockInfo();
		// The code is kept upper-case, as parseStockInfo also does.
		si.code = code.toUpperCase();
		si.name = name;
		return si;
	}

	/**
	 * line: var hq_str_CODE="f0,f1,...";  date: "yyyy-MM-dd@HH:mm:ss", used by indexes.
	 * Returns null for an empty quote.
	 */
	public static SinaStockInfo parseStockInfo(String line, String date)
			throws ParseStockInfoException {
		int k = line.indexOf("hq_str_");
		int eq = line.indexOf('=');
		int q1 = line.indexOf('"');
		int q2 = line.lastIndexOf('"');
		// The markers must appear in order: hq_str_, then '=', then an opening quote, then a
		// separate closing quote. Anything else is rejected, with the whole line as the message.
		if (k < 0 || eq < k || q1 < eq || q2 <= q1)
			throw new ParseStockInfoException(line);
		String val = line.substring(q1 + 1, q2);
		if (val.equals(""))
			return null;
		SinaStockInfo si = new SinaStockInfo();
		// The text between hq_str_ and '=' is the code, so s_sh000001 becomes S_SH000001 and takes
		// the index branch.
		si.code = line.substring(k + 7, eq).trim().toUpperCase();
		String[] f = val.split(",");
		try {
			si.name = f[0];
			if (si.code.startsWith("S_")) {
				si.nowPrice = Float.parseFloat(f[1]);
				si.buy1Price = Float.parseFloat(f[2]);
				si.sell1Price = Float.parseFloat(f[3]);
				// Example: a price of 3000.00 and a change of 15.00 give a previous close of
				// 2985.00.
				si.yestodayPrice = si.nowPrice - si.buy1Price;
				si.todayPrice = si.highestPrice = si.lowestPrice = si.nowPrice;
				// 手 and 万元, as shares and yuan like the stock form
				si.tradeCount = Long.parseLong(f[4]) * 100;
				si.tradeMoney = Double.parseDouble(f[5]) * 10000;
				// A date without @ leaves date and time empty.
				int at = date.indexOf('@');
				if (at > -1) {
					si.date = date.substring(0, at);
					si.time = date.substring(at + 1);
				}
			} else {
				// Fields 1 to 9 are open, previous close, now, high, low, buy 1, sell 1, volume
				// and turnover; fields 30 and 31 are date and time.
				si.todayPrice = Float.parseFloat(f[1]);
				si.yestodayPrice = Float.parseFloat(f[2]);
				si.nowPrice = Float.parseFloat(f[3]);
				si.highestPrice = Float.parseFloat(f[4]);
				si.lowestPrice = Float.parseFloat(f[5]);
				si.buy1Price = Float.parseFloat(f[6]);
				si.sell1Price = Float.parseFloat(f[7]);
				si.tradeCount = Long.parseLong(f[8]);
				si.tradeMoney = Double.parseDouble(f[9]);
				si.date = f[30];
				si.time = f[31];
			}
		} catch (RuntimeException e) {
			throw new ParseStockInfoException(line);
		}
		return si;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	public float getNowPrice() {
		return nowPrice;
	}

	public float getTodayPrice() {
		return todayPrice;
	}

	public float getYestodayPrice() {
		return yestodayPrice;
	}

	public float getHighestPrice() {
		return highestPrice;
	}

	public float getLowestPrice() {
		return lowestPrice;
	}

	public float getBuy1Price() {
		return buy1Price;
	}

	public float getSell1Price() {
		return sell1Price;
	}

	public long getTradeCount() {
		return tradeCount;
	}

	public double getTradeMoney() {
		return tradeMoney;
	}

	public String getNodeSize() {
		return nodeSize;
	}

	public void setNodeSize(String nodeSize) {
		this.nodeSize = nodeSize;
	}
}
