package obtaRen.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.TrafficStats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class getBytes {

	/**
	 * Returns total traffic in MB: the app's current counter plus readings kept from earlier
	 * sessions.
	 */
	public static String countBytes(Context context,SharedPreferences pre) {
		float byteNowPhone = 0f;
		ApplicationInfo info = context.getApplicationInfo();
		String packageName = info.packageName;
		if (packageName.equals("obtaRen.mystock")) {
			int uid = info.uid;
			float bytesRx = TrafficStats.getUidRxBytes(uid);
			float bytesTx = TrafficStats.getUidTxBytes(uid);
			float tol = (bytesRx + bytesTx);
			// Rounded to two decimals, e.g. 5242880 bytes gives 5.0; a point in every locale.
			byteNowPhone = Float.parseFloat(String.format(Locale.US, "%.2f", tol
					/ (1024 * 1024)));
		}
		float bytePhoneOpening = pre.getFloat("bytePhoneOpening", 0f);
		float byteColsePhoneLast = pre.getFloat("byteColsePhoneLast", 0f);

		SharedPreferences.Editor edid = pre.edit();// 获取编辑器

		// A reading below the previous one means the counter restarted. The previous reading is
		// added to the stored total before being replaced.
		if (byteNowPhone < bytePhoneOpening) {
			byteColsePhoneLast += bytePhoneOpening;
			edid.putFloat("byteColsePhoneLast", byteColsePhoneLast);
		}

		edid.putFloat("bytePhoneOpening", byteNowPhone);
		
		// firstUseDate is written only once, as yyyyMMdd.
		if(pre.getString("firstUseDate", "").equals("")){
			Date d = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			edid.putString("firstUseDate", sdf.format(d));
		}
		
		edid.commit();
		
		float phoneOpening = pre.getFloat("bytePhoneOpening", 0f);
		float colsePhoneLast = pre.getFloat("byteColsePhoneLast", 0f);
		String total = String.valueOf(phoneOpening + colsePhoneLast);
		return total + "MB";
	}

}
