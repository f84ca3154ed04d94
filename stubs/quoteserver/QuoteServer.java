// Stand-in for the quote hosts the app calls: hq.sinajs.cn (quotes), quotes.money.163.com
// (daily history CSV) and image.sinajs.cn (intraday chart image). Reached as an HTTP proxy
// (http.proxyHost/http.proxyPort); a day's figures come from code + date alone.
package quoteserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import obtaRen.control.UpTools;

public class QuoteServer {

	private static HttpServer server;
	private static final Map<String, String> names = new LinkedHashMap<String, String>();

	public static synchronized int start() throws IOException {
		if (server == null) {
			server = create(0);
			String port = String.valueOf(server.getAddress().getPort());
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", port);
		}
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		HttpServer s = create(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(s.getAddress().getPort());
	}

	private static HttpServer create(int port) throws IOException {
		addNames(UpTools.setStocksMap());
		addNames(UpTools.setStocksMapNocommon());
		String[] fixed = { "sh601857", "中国石油", "sh601398", "工商银行", "sh000001", "上证指数",
				"sz399001", "深证成指", "sz399006", "创业板指" };
		for (int i = 0; i < fixed.length; i += 2)
			if (!names.containsKey(fixed[i]))
				names.put(fixed[i], fixed[i + 1]);
		HttpServer s = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), port), 0);
		s.createContext("/", QuoteServer::handle);
		s.start();
		return s;
	}

	private static void addNames(Map<String, String> m) {
		for (Map.Entry<String, String> e : m.entrySet()) {
			String name = e.getValue();
			if (name.indexOf('(') > -1)
				name = name.substring(0, name.indexOf('('));
			names.put(e.getKey().toLowerCase().replace("s_", ""), name);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		URI u = ex.getRequestURI();
		String host = String.valueOf(u.getHost()), path = u.getRawPath();
		byte[] body = null;
		String type = "text/plain";
		if (host.equals("hq.sinajs.cn") && path.startsWith("/list=")) {
			body = quotes(path.substring(6)).getBytes("GBK");
			type = "application/javascript; charset=GBK";
		} else if (host.equals("quotes.money.163.com")
				&& path.equals("/service/chddata.html")) {
			body = history(u.getRawQuery()).getBytes("GB2312");
			type = "text/csv; charset=GB2312";
		} else if (host.equals("image.sinajs.cn")
				&& path.startsWith("/newchart/min/n/")) {
			String code = path.substring(16).replace(".gif", "").toLowerCase();
			if (names.containsKey(code)) {
				// The chart is a PNG sent as image/png although the path names a .gif, whereas
				// Sina serves these minute charts as GIF images.
				body = image(code);
				type = "image/png";
			}
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static String quotes(String list) {
		LocalDate d = tradingDay(false);
		String time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
		StringBuilder sb = new StringBuilder();
		for (String req : list.split(",")) {
			String code = req.toLowerCase();
			boolean index = code.startsWith("s_");
			if (index)
				code = code.substring(2);
			sb.append("var hq_str_").append(req).append("=\"");
			if (names.containsKey(code)) {
				Day f = new Day(code, d);
				sb.append(names.get(code)).append(',');
				if (index) {
					double chg = f.close - f.prev;
					sb.append(p(f.close)).append(',').append(p(chg)).append(',')
							.append(p(chg / f.prev * 100)).append(',')
							.append(f.volume / 100).append(',')
							.append(Math.round(f.money / 10000));
				} else {
					// The bid is always the close and the ask always close plus 0.01, and the five
					// levels on each side step by one cent with random sizes, whereas Sina reports
					// the live best bids and asks.
					sb.append(p(f.open)).append(',').append(p(f.prev)).append(',')
							.append(p(f.close)).append(',').append(p(f.high))
							.append(',').append(p(f.low)).append(',')
							.append(p(f.close)).append(',').append(p(f.close + 0.01))
							.append(',').append(f.volume).append(',')
							.append(Math.round(f.money));
					Random r = new Random(f.seed);
					for (int i = 0; i < 5; i++)
						sb.append(',').append((r.nextInt(500) + 1) * 100).append(',')
								.append(p(f.close - 0.01 * i));
					for (int i = 1; i <= 5; i++)
						sb.append(',').append((r.nextInt(500) + 1) * 100).append(',')
								.append(p(f.close + 0.01 * i));
					sb.append(',').append(d).append(',').append(time).append(",00");
				}
			}
			sb.append("\";\n");
		}
		return sb.toString();
	}

	private static String history(String query) {
		String code = "", start = "", end = "";
		// Only code, start and end are read and any fields parameter is ignored, so all twelve
		// columns always come back, while the 163 service returns just the columns that fields
		// names.
		for (String kv : query.split("&")) {
			int i = kv.indexOf('=');
			String k = kv.substring(0, i), v = kv.substring(i + 1);
			if (k.equals("code"))
				code = v;
			else if (k.equals("start"))
				start = v;
			else if (k.equals("end"))
				end = v;
		}
		StringBuilder sb = new StringBuilder(
				"日期,股票代码,名称,收盘价,最高价,最低价,开盘价,前收盘,涨跌额,涨跌幅,成交量,成交金额\n");
		String plain = code.length() == 7 ? (code.charAt(0) == '0' ? "sh" : "sz")
				+ code.substring(1) : "";
		if (!names.containsKey(plain))
			return sb.toString();
		DateTimeFormatter ymd = DateTimeFormatter.ofPattern("yyyyMMdd");
		LocalDate first = LocalDate.parse(start, ymd);
		LocalDate d = LocalDate.parse(end, ymd);
		if (d.isAfter(tradingDay(true)))
			d = tradingDay(true);
		for (; !d.isBefore(first); d = d.minusDays(1)) {
			// Only Saturdays and Sundays are skipped, so exchange holidays still get generated
			// rows, which the real history does not list.
			if (weekend(d))
				continue;
			Day f = new Day(plain, d);
			double chg = f.close - f.prev;
			sb.append(d).append(",'").append(code.substring(1)).append(',')
					.append(names.get(plain)).append(',').append(p(f.close))
					.append(',').append(p(f.high)).append(',').append(p(f.low))
					.append(',').append(p(f.open)).append(',').append(p(f.prev))
					.append(',').append(p(chg)).append(',')
					.append(String.format(Locale.ROOT, "%.4f", chg / f.prev * 100))
					.append(',').append(f.volume).append(',')
					.append(Math.round(f.money)).append('\n');
		}
		return sb.toString();
	}

	private static byte[] image(String code) throws IOException {
		Day f = new Day(code, tradingDay(false));
		int w = 545, h = 300, top = 20, bottom = 260;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		double max = Math.max(f.high, f.prev), min = Math.min(f.low, f.prev);
		double span = Math.max(max - min, 0.01);
		g.setColor(Color.LIGHT_GRAY);
		int yp = bottom - (int) ((f.prev - min) / span * (bottom - top));
		g.drawLine(0, yp, w, yp);
		g.setColor(Color.BLUE);
		g.setStroke(new BasicStroke(1.5f));
		int[] xs = new int[f.line.length], ys = new int[f.line.length];
		for (int i = 0; i < f.line.length; i++) {
			xs[i] = 10 + i * (w - 20) / (f.line.length - 1);
			ys[i] = bottom - (int) ((f.line[i] - min) / span * (bottom - top));
		}
		g.drawPolyline(xs, ys, xs.length);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// The newest trading day; closed: only one whose session (to 15:00) is over.
	private static LocalDate tradingDay(boolean closed) {
		LocalDate d = LocalDate.now();
		if (closed && LocalTime.now().getHour() < 15)
			d = d.minusDays(1);
		// Holidays count as trading days here, so a quote on a holiday shows a new day's figures
		// rather than the last session's.
		while (weekend(d))
			d = d.minusDays(1);
		return d;
	}

	private static boolean weekend(LocalDate d) {
		return d.getDayOfWeek() == DayOfWeek.SATURDAY
				|| d.getDayOfWeek() == DayOfWeek.SUNDAY;
	}

	private static String p(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	private static double r2(double v) {
		return Math.round(v * 100) / 100.0;
	}

	private static boolean isIndex(String code) {
		return code.startsWith("sh000") || code.startsWith("sz399");
	}

	private static double base(String code) {
		int h = code.hashCode() & 0x7fffffff;
		return isIndex(code) ? 1000 + h % 3000 : 3 + h % 4700 / 100.0;
	}

	private static double closeOf(String code, LocalDate d) {
		long day = d.toEpochDay();
		double phase = (code.hashCode() & 0x7fffffff) % 628 / 100.0;
		Random r = new Random(code.hashCode() * 1000003L + day);
		return r2(base(code) * (1 + 0.2 * Math.sin(day / 15.0 + phase))
				* (1 + 0.03 * (r.nextDouble() - 0.5)));
	}

	/** One day of a code: 241 minute prices from open to close, high/low from them. */
	private static class Day {
		double open, close, prev, high, low, money;
		long volume, seed;
		double[] line = new double[241];

		Day(String code, LocalDate d) {
			LocalDate pd = d.minusDays(1);
			while (weekend(pd))
				pd = pd.minusDays(1);
			prev = closeOf(code, pd);
			close = closeOf(code, d);
			seed = (code.hashCode() * 1000003L + d.toEpochDay()) * 31 + 7;
			Random r = new Random(seed);
			open = r2(prev * (1 + 0.02 * (r.nextDouble() - 0.5)));
			double[] walk = new double[line.length];
			for (int i = 1; i < walk.length; i++)
				walk[i] = walk[i - 1] + r.nextGaussian() * close * 0.002;
			int n = line.length - 1;
			high = low = open;
			for (int i = 0; i <= n; i++) {
				line[i] = r2(open + (close - open) * i / n + walk[i] - walk[n] * i / n);
				high = Math.max(high, line[i]);
				low = Math.min(low, line[i]);
			}
			volume = (long) ((isIndex(code) ? 1e7 : 1e3) * (1 + r.nextDouble() * 50)) * 100;
			money = volume * (open + close) / (isIndex(code) ? 200 : 2);
		}
	}
}
