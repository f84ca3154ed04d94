/*
 * Downloads chart images over HTTP, keeps them as PNG files under aNode/fsx on external storage,
 * and reads them back by stock code plus date, falling back to earlier days. createBitmap builds a
 * new image from a source and a watermark, with a white strip along the bottom.
 */
package obtaRen.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class getImage {

	private static final String FILEPath = "/aNode/fsx";

	/**
	 * Returns null when the response is not HTTP 200 or anything throws; the connect timeout is
	 * four seconds.
	 */
	public static Bitmap getImageOnline(String path, String fileName) {
		Bitmap mBitmap = null;
		try {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(4000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				mBitmap = BitmapFactory.decodeStream(is);
				is.close();
			}
			conn.disconnect();
		} catch (Exception e) {
			mBitmap = null;
		}
		return mBitmap;
	}

	// 保存图片到sdcard
	public static void saveFile(Bitmap bm, String fileName) {

		try {

			File sdCardDir = Environment.getExternalStorageDirectory();
			File dirPath = new File(sdCardDir, FILEPath);
			if (!dirPath.exists()) {
				dirPath.mkdirs();
			}
			File file = new File(dirPath, fileName);
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(file));
			try {
				// PNG is lossless, so the quality value 80 has no effect; errors are caught and
				// dropped, so the method returns normally either way.
				bm.compress(Bitmap.CompressFormat.PNG, 80, bos);
				bos.flush();
			} finally {
				bos.close();
			}

		} catch (Exception e) {

		}
	}

	/**
	 * File names are the code followed by the yyyy-MM-dd part of the formatted time. Today is
	 * tried first, then one to four days back, and the first file found is returned, or null.
	 */
	public static Bitmap getImgSDLast(String stock) throws Exception {
		Date dNow = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String LastDate = sdf.format(dNow).substring(0, 10);
		Bitmap lastmap = getImgSD(stock + LastDate);
		if (lastmap == null) {
			for (int x = 1; x < 5; x++) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(dNow);
				int day = calendar.get(Calendar.DATE);
				// The lenient Calendar rolls back across months, so day 1 minus 1 lands on the
				// last day of the previous month.
				calendar.set(Calendar.DATE, day - x);
				String dayPre = sdf.format(calendar.getTime()).substring(0, 10);
				lastmap = getImgSD(stock + dayPre);
				if (lastmap != null)
					break;
			}
		}
		return lastmap;
	}

	/**
	 * A missing file gives null; other read errors propagate.
	 */
	public static Bitmap getImgSD(String fileName) throws Exception {

		String sdurl = Environment.getExternalStorageDirectory() + "/aNode/fsx/"
				+ fileName;

		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(sdurl);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (FileNotFoundException e) {

		}
		return bitmap;
	}
	
	/**
	 * Returns null if the file is absent, otherwise its last-modified time.
	 */
	public static Date getImgDateSD(String fileName) throws Exception {
		
			File sdCardDir = Environment.getExternalStorageDirectory();
			File file = new File(sdCardDir, "/aNode/fsx/"
					+ fileName);
			
			if (!file.exists()) {
				return null;
			} else
				return new Date(file.lastModified());


	}	

	public static Bitmap createBitmap(Bitmap src, Bitmap watermark) {
		if (src == null) {
			return null;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		int ww = watermark.getWidth();
		int wh = watermark.getHeight();
		// create the new blank bitmap
		Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);// 创建一个新的和SRC长度宽度一样的位图
		Canvas cv = new Canvas(newb);
		// draw src into
		cv.drawBitmap(src, 0, 0, null);// 在 0，0坐标开始画入src
		// draw watermark into
		cv.drawBitmap(watermark, w-ww -55, h-wh -124, null);// 在src的右下角画入水印
		Paint mPaint = new Paint();

		mPaint.setColor(Color.WHITE);

		mPaint.setStyle(Paint.Style.FILL);

		// The path outlines a band 12 px high across the full width, covering the bottom rows.
		Path path = new Path();
		path.moveTo(0, h - 12);
		path.lineTo(w, h - 12);
		path.lineTo(w, h);
		path.lineTo(0, h);
		path.moveTo(0, h - 12);
		path.close();

		cv.drawPath(path, mPaint);

		cv.save();// 保存
		cv.restore();
		return newb;
	}


}
