/*
 * Backs up stock note rows to aNode/aNode.csv on external storage and restores them into the
 * database. Export writes each cursor row as one comma-separated line, turning commas into "@$@"
 * and newlines into "$@$" inside values. Import splits each line on commas, checks and normalises
 * the fields, then replaces the matching database row. validNum and validDate clear a field that
 * does not parse instead of rejecting the line.
 */
package obtaRen.control;

import android.database.Cursor;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

import obtaRen.dbManger.StcokDBManager;

public class BakNode {

	private static final String FILEPath = "/aNode";
	private static final String FILENAME = "aNode.csv";

		/**
		 * Returns "" on success, or the exception message when the file cannot be opened; other
		 * I/O errors propagate. The cursor is closed in the finally block, so the caller must not
		 * reuse it.
		 */
		public static String saveDataInsdCard(Cursor c,String date) throws IOException {
			FileWriter fw=null;
			BufferedWriter bfw=null;
			try {

				File sdCardDir = Environment.getExternalStorageDirectory();
				File dirPath = new File(sdCardDir, FILEPath);
				if (!dirPath.exists()) {
					dirPath.mkdirs();
				}
				File file = new File(dirPath, FILENAME);

				 fw = new FileWriter(file);
				 bfw = new BufferedWriter(fw);

				int rowCount = c.getCount();
				int colCount = c.getColumnCount();
				if (rowCount > 0) {
					c.moveToFirst();

					for (int i = 0; i < rowCount; i++) {
						c.moveToPosition(i);
						for (int j = 0; j < colCount; j++) {
							if (j != colCount - 1) {
								// The escaping keeps each value inside one field and one line;
								// import turns "@$@" and "$@$" back only for the third column.
								bfw.write(c.getString(j).replace(",", "@$@").replace("\n", "$@$")+ ',');
							} else {
								bfw.write(c.getString(j).replace(",", "@$@").replace("\n", "$@$"));
							}
						}
						bfw.newLine();
					}
				}
				bfw.flush();
				bfw.close();
				
				return "";
			} catch (FileNotFoundException e) {
				return e.getMessage();
			}finally{
				// The buffered writer goes first; closed after its file writer, it would throw.
				if (bfw != null) {
					bfw.close();
				}
				if (fw != null) {
					fw.close();
				}
				c.close();
			}
		}
	// 加载csv文件数据
		public static String loadData(StcokDBManager sdbmanager)
				throws FileNotFoundException, IOException {
			BufferedReader bin = null;
			try {

				File sdCardDir = Environment.getExternalStorageDirectory();
				File file = new File(sdCardDir, FILEPath + "/" + FILENAME);

				FileInputStream fin = new FileInputStream(file);
				 bin = new BufferedReader(new InputStreamReader(
						fin));
				String value;
				int count = 0, imported = 0;

				String mustModestr = "";
				String StockCodeErrstr = "";
				String dateErrstr = "";

				while ((value = bin.readLine()) != null) {
					count++;

					String[] strV = value.split(",");
					if (strV.length > 1) {

						// Column 1 must be a strict yyyy-MM-dd date; an empty or malformed date
						// records the 1-based line number and skips the line.
						strV[1] = validDate(strV[1]);
						if (strV[1].equals("")) {
							dateErrstr += count + ",";
							continue;
						} else {
								// Bare codes get a market prefix, checked in this order: "399001"
								// becomes "S_SZ399001", "000001" becomes "S_SH000001" before the
								// general "0" rule can match, and "600519" becomes "SH600519".
								// Codes that already carry a prefix pass through unchanged.
								if (strV[0].startsWith("399"))
									strV[0] = "S_SZ" + strV[0];
								else if (strV[0].startsWith("000001"))
									strV[0] = "S_SH" + strV[0];
								else if (strV[0].startsWith("6"))
									strV[0] = "SH" + strV[0];
								else if (strV[0].startsWith("0"))
									strV[0] = "SZ" + strV[0];
						}

						// Anything still lacking one of the four prefixes, such as a code starting
						// with "3" but not "399", is listed as a code error.
						if (!(strV[0].startsWith("S_SZ")
								|| strV[0].startsWith("S_SH")
								|| strV[0].startsWith("SZ") || strV[0]
									.startsWith("SH"))) {
							StockCodeErrstr += count + ",";
							continue;
						}

						String node2 = "";
						if (strV.length > 2) {
							node2 = strV[2].replace("@$@", ",").replace("$@$",
									"\n");
						}
						String node3 = "";
						if (strV.length > 3) {
							// Only these four trade types are kept; any other value is stored as
							// empty.
							if (strV[3].equals("买入") || strV[3].equals("卖出")
									|| strV[3].equals("无交易") || strV[3].equals("")) {
								node3 = strV[3];
							}
						}
						String node4 = "";
						if (strV.length > 4) {
							node4 = validNum(strV[4]);
						}
						String node5 = "";
						if (strV.length > 5) {
							node5 = validNum(strV[5]);
						}
						String node6 = "";
						if (strV.length > 6) {
							node6 = validNum(strV[6]);
						}
						String node7 = "";
						if (strV.length > 7) {
							node7 = validDate(strV[7]);
						}
						String node8 = "";
						if (strV.length > 8) {
							// Any value other than "1", "2" or "3" becomes empty.
							if (strV[8].equals("1") || strV[8].equals("2")
									|| strV[8].equals("3"))
								node8 = strV[8];
						}

						// Deleting by code and date first makes a re-import replace the row rather
						// than add a second copy.
						sdbmanager.deleStocks(strV[0], strV[1]);
						sdbmanager.insertStock(strV[0], strV[1], node2,
								node3, node4, node5, node6, node7,
								node8);
						imported++;
					} else {

						// Fewer than two fields, which includes a blank line, means the code or
						// date is missing.
						mustModestr += count + ",";
					}

				}

				// Returns the count of lines imported. Problems follow
				// after "#" as 1-based line lists, e.g. "3#第2,4条日期格式不标准。 " for five lines read.
				String errorstr = "";
				if (!mustModestr.equals("")) {
					errorstr = "第" + mustModestr.substring(0, mustModestr.length() - 1)
							+ "条关键节点缺失，需要以导出的csv格式为准。 ";
				}
				if (!dateErrstr.equals("")) {

					errorstr += "第" + dateErrstr.substring(0, dateErrstr.length() - 1)
							+ "条日期格式不标准。 ";

				}
				if (!StockCodeErrstr.equals("")) {
					errorstr += "第" + StockCodeErrstr.substring(0, StockCodeErrstr.length() - 1)
							+ "条股票代码格式不标准。 ";
				}

				if (!errorstr.equals("")) {
					return imported + "#" + errorstr;
				} else {
					return imported + "";
				}

			} catch (FileNotFoundException e) {
				return "err#未找到可导入的csv文件。"
						+ "\n请将aNode.csv放入SD卡aNode目录下。";
			} catch (Exception e) {
				return "err#" + e.getMessage();
			} finally {
				if (bin != null) {
					bin.close();
				}
			}
		}

		/**
		 * Returns n unchanged when it is empty or parses as a float, e.g. "12.5"; otherwise
		 * returns "".
		 */
		public static String validNum(String n) {
			String va = n;
			if (!n.equals(""))
				try {
					Float.parseFloat(n);
				} catch (Exception e) {
					va = "";
				}
			return va;
		}

		/**
		 * Non-lenient parsing rejects out-of-range parts such as month 13. An empty string is
		 * returned as is, so callers read "" as both "no date" and "invalid".
		 */
		public static String validDate(String n) {
			String va = n;
			if (!n.equals("")) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				df.setLenient(false);
				try {
					df.parse(n);
				} catch (Exception e) {
					va = "";
				}
			}

			return va;
		}

}
