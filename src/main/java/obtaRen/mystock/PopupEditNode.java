/*
 * Shows a full-screen popup for writing, editing, appending to or deleting one dated note about a
 * single stock, whose code and name are fixed when the object is built. ShowEditNotes inflates the
 * layout, fills the fields from the passed strings, and wires listeners that keep the total in
 * step with hands and price, toggle the trade panel, copy or paste, and open a date-time dialog.
 * saveNode and the delete handler write through the shared StcokDBManager, then dismiss the popup
 * and set ifupdated and the "ifNewNode" preference so the caller can refresh its list. The popup
 * window and view fields are replaced on each ShowEditNotes call, so saveNode only works after a
 * call has built them.
 */
package obtaRen.mystock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import obtaRen.dbManger.StcokDBManager;

public class PopupEditNode{
	
	private RadioGroup stcok_deal;
	private EditText stcok_hands;
	private CheckBox stcok_import, stcok_warn;
	private EditText stcok_price;
	private EditText stcok_total;
	private EditText stockNode;
	private TextView stockNodeDate, warnDate;
	private Activity activity = null;
	private SharedPreferences pre = null;
    private PopupWindow popupEdit = null;
    boolean ifComment = false;
    public boolean ifupdated = false;  //保存后是否更新了数据库
    private Context mContext = null;
    
    private StcokDBManager sdbmanager;
    /**
     * The stock code is the database key for every delete and insert here; together with the note
     * date it picks the row.
     */
    String ORGStcokCode = "";
    String StcokName = "";
	
    /**
     * Only stores the references. The popup and its views are created later, on each ShowEditNotes
     * call.
     */
    public PopupEditNode(Activity activity, SharedPreferences pre, StcokDBManager sdb, String code, String name) {
		this.activity = activity;
		this.pre = pre;	
		mContext = activity;
		
		sdbmanager = sdb;
		
		ORGStcokCode = code;
		StcokName = name;
	}
    
    
	public void ShowEditNotes(TextView v){
		// Empty strings mean a new note: no existing date, so the date defaults to now and
		// saveNode deletes nothing before inserting.
		ShowEditNotes("","","","","","","","", v);
	}

	public void ShowEditNotes(String stockNodeStr, String stcok_handsStr,
			String stcok_priceStr, String stcok_totalStr, String stcok_dealStr,
			String stcok_importStr, String diarydate, String warnDateStr, TextView v){
		
		// Defaults to normal editing, not the append mode.
		ShowEditNotes(stockNodeStr, stcok_handsStr,stcok_priceStr,stcok_totalStr, stcok_dealStr, stcok_importStr, diarydate, warnDateStr, v, false);
		
	}
	
	@SuppressWarnings("deprecation")
	public void ShowEditNotes(String stockNodeStr, String stcok_handsStr,
			String stcok_priceStr, String stcok_totalStr, String stcok_dealStr,
			String stcok_importStr, String diarydate, String warnDateStr, TextView v, boolean ifaddedit){
		
		// Reset so the caller sees true only if this showing ends in a save or delete.
		ifupdated = false;
		
		View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_editnode, null);
						
		//创建 PopupWindow对象   
        popupEdit = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupEdit.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupEdit.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupEdit.setOutsideTouchable(false);
        
        popupEdit.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        stockNode = (EditText) contentView.findViewById(R.id.stockNode);
        
        stcok_deal = (RadioGroup) contentView.findViewById(R.id.stcok_deal);
        stcok_hands = (EditText) contentView.findViewById(R.id.stcok_hands);
        stcok_price = (EditText) contentView.findViewById(R.id.stcok_price);
        stcok_total = (EditText) contentView.findViewById(R.id.stcok_total);
        stcok_import = (CheckBox) contentView.findViewById(R.id.stcok_import);
        stockNodeDate = (TextView) contentView.findViewById(R.id.stockNodeDate);
        stcok_warn = (CheckBox) contentView.findViewById(R.id.stcok_warn);
        warnDate = (TextView) contentView.findViewById(R.id.warnDate);
        
        final LinearLayout LiEdit = (LinearLayout) contentView.findViewById(R.id.LiEdit);
        final TextView txQSave = (TextView) contentView.findViewById(R.id.txQSave);
        TextView stockName = (TextView) contentView.findViewById(R.id.stockName);
        TextView txJY = (TextView) contentView.findViewById(R.id.txJY); //交易
        
        Button deleteNotes = (Button) contentView.findViewById(R.id.deleteNotes);
        
        // An existing note keeps its stored date only in normal mode. New notes and appended
        // entries get the current time, in the same "yyyy-MM-dd HH:mm" form the date dialog writes
        // and parses.
        if (!diarydate.equals("")  && ifaddedit == false) {
        	stockNodeDate.setText(diarydate);
        } else {
        	Date d = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			stockNodeDate.setText(sdf.format(d));
        }
        
        stockName.setText(StcokName + " " + ORGStcokCode);

        // In append mode the old text is not loaded into the box; it is passed to saveNode and
        // joined to the new text there.
        if (ifaddedit == false) {
        	stockNode.setText(stockNodeStr);
        }
        
        // These are set before the TextWatchers below are attached, so loading values does not
        // trigger the total calculation.
        stcok_hands.setText(stcok_handsStr);
        stcok_price.setText(stcok_priceStr);
        stcok_total.setText(stcok_totalStr);
        
        // Append mode hides every trade, flag and delete control, so only the note text and its
        // date can change.
        if (ifaddedit == true) {
        	stcok_deal.setVisibility(LinearLayout.GONE);
        	stcok_import.setVisibility(LinearLayout.GONE);
        	stcok_warn.setVisibility(LinearLayout.GONE);
        	warnDate.setVisibility(LinearLayout.GONE);
        	txJY.setVisibility(LinearLayout.GONE);
        	deleteNotes.setVisibility(LinearLayout.GONE);
        	
        	stockNode.setHint("这里记下自己对笔记的自评或反思......[长按可复制与粘贴]");
        }
        
        
        
        RadioButton stcok_nosell = (RadioButton) contentView.findViewById(R.id.nosell);

        // The flag is "1" for important and "2" for a warning, which implies important; saveNode
        // writes the same codes back.
        if (stcok_importStr.equals("1")) {
        	stcok_import.setChecked(true);
        } else if (stcok_importStr.equals("2")) {
        	stcok_warn.setChecked(true);
        	stcok_import.setChecked(true);
        	
        	if (!warnDateStr.equals("")) {
        		// Keeps the text after the first ':'; when there is none, indexOf gives -1 and the
        		// whole string is shown.
        		warnDate.setText(warnDateStr.substring(warnDateStr.indexOf(':') + 1));
        	}
        }
        
        // These labels are matched against the deal value that saveNode stores, which is the
        // checked button's trimmed text.
        if (stcok_dealStr.equals("卖出")) {
        	RadioButton stcok_deal_sell = (RadioButton) contentView.findViewById(R.id.sell);
        	stcok_deal_sell.setChecked(true);
        } else if (stcok_dealStr.equals("买入")) {
        	RadioButton stcok_deal_buy = (RadioButton) contentView.findViewById(R.id.buy);
        	stcok_deal_buy.setChecked(true);
        } else {
        	stcok_nosell.setChecked(true);
        }
        
        
        //选择不交易时清空手数、价格和总额
        stcok_nosell.setOnClickListener(new View.OnClickListener() {  
              
            @Override  
            public void onClick(View v) {  
            
            	// Each setText fires the hands and price watchers, which find the fields empty and
            	// leave the total untouched.
            	stcok_hands.setText("");
            	stcok_price.setText("");
            	stcok_total.setText("");
            	
            }  
        });  
		
        stockNode.requestFocus();

        stockNode.setLongClickable(true);
        stockNode.setOnLongClickListener(new View.OnLongClickListener() {
    		@Override
    		public boolean onLongClick(View v) {
    			
    			LiEdit.setVisibility(LinearLayout.VISIBLE);
    			
    			// Returning false lets the EditText's default long-press handling run alongside
    			// showing the copy and paste row.
    			return false;
    		}
    	});
        
        stockNode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// The quick-save shortcut appears only after an edit in normal mode; in append
				// mode it stays hidden.
				if (ifaddedit == false) {
					txQSave.setVisibility(TextView.VISIBLE);
				} else {
					txQSave.setVisibility(TextView.GONE);
				}
			}
		});
        
        txQSave.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Passes the original date and text captured from this call, not the current field
				// values, so saveNode can find and replace the stored row.
				saveNode(diarydate, ifaddedit, stockNodeStr);				
			}
		});
        
        stcok_warn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Turning on the warning also marks the note important and asks for the warning
				// time; turning it off clears both.
				if (stcok_warn.isChecked()){					
					stcok_import.setChecked(true);
					openDatePicker(v, warnDate);
				} else {
					stcok_import.setChecked(false);
					warnDate.setText("");
				}					
			}
		});
		
        warnDate.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				openDatePicker(v, warnDate);
			}
		});
		
		stockNodeDate.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				openDatePicker(v, stockNodeDate);
			}
		});

		Button saveNotes = (Button) contentView.findViewById(R.id.saveNotes);
        saveNotes.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				saveNode(diarydate, ifaddedit, stockNodeStr);
			}
		});

        Button cancleNotes = (Button) contentView.findViewById(R.id.cancleNotes);
        cancleNotes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				// Closes without saving; ifupdated stays false and the preference is not touched.
				if (popupEdit!=null && popupEdit.isShowing()){
					popupEdit.dismiss();
					popupEdit = null;
				}
				
			}
		});
        
        deleteNotes.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Deletes by code and the note's original date. With an empty date (a new note)
				// that key matches nothing already saved under a real date.
				sdbmanager.deleStocks(ORGStcokCode,diarydate);
				// The flags and preference are set only if the popup was still showing; the
				// database delete above runs either way.
				if (popupEdit!=null && popupEdit.isShowing()){
					popupEdit.dismiss();
					popupEdit = null;
					ifupdated = true;
					Toast.makeText(mContext, "已删除", Toast.LENGTH_SHORT).show();
					
					Toast.makeText(mContext, "正在更新列表...", Toast.LENGTH_LONG).show();
					Editor editor = pre.edit();
					editor.putBoolean("ifNewNode", true);
					editor.commit();
				}
			}
			
        });
        
        stcok_hands.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				try {
					NumberFormat nf = NumberFormat.getInstance();
					nf.setGroupingUsed(false);
                
					// Parsing an empty or non-numeric field throws, and the empty catch leaves the
					// total as it was. For example price 10.25 and hands 3 give 30.75, written
					// through NumberFormat with grouping off, so large totals have no separators.
					Float t = Float.parseFloat(stcok_price.getText().toString().trim()) * Float.parseFloat(stcok_hands.getText().toString().trim());

					if (!stcok_price.getText().toString().trim().equals("") && !stcok_hands.getText().toString().trim().equals(""))
						stcok_total.setText("" + nf.format(t));
                
				} catch (Exception e) {
                
				}
			}
		});
        
        
        stcok_price.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Unlike the hands watcher, this writes the float product with plain string
					// conversion rather than NumberFormat, so the text can differ in form for the
					// same numbers.
					if (!stcok_price.getText().toString().trim().equals("") && !stcok_hands.getText().toString().trim().equals(""))
						stcok_total.setText(""+ Float.parseFloat(stcok_price.getText().toString().trim()) * Float.parseFloat(stcok_hands.getText().toString().trim()));
						
				} catch (Exception e) {
					
				}
			}
		});
        
        final LinearLayout LiJY = (LinearLayout) contentView.findViewById(R.id.LiJY);
        txJY.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Showing the trade panel shrinks the note box to 100 and hiding it restores 480;
				// LayoutParams heights are in pixels.
				ViewGroup.LayoutParams  p = stockNode.getLayoutParams();
				if (LiJY.getVisibility() == LinearLayout.GONE) {
					LiJY.setVisibility(LinearLayout.VISIBLE);
					p.height = 100;
					stockNode.setLayoutParams(p);
				} else 	if (LiJY.getVisibility() == LinearLayout.VISIBLE){
					LiJY.setVisibility(LinearLayout.GONE);
					p.height = 480;
					stockNode.setLayoutParams(p);
				}
			}
		});
        
        
        TextView tP =  (TextView) contentView.findViewById(R.id.tP);
        TextView tC =  (TextView) contentView.findViewById(R.id.tC);
        
        tP.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		    	  
				// With no cursor, or a cursor at or past the end, the clipboard text is appended;
				// otherwise it is inserted at the cursor, e.g. index 3 in "abcdef" gives "abc" +
				// clip + "def".
				int index = stockNode.getSelectionStart();
				Editable edit = stockNode.getText();
				CharSequence clip = clipboard.getText();
				if (clip != null) {
					if(index<0||index>=edit.length()){
						edit.append(clip.toString());
					} else {
						edit.insert(index, clip.toString());
					}
				}
				LiEdit.setVisibility(LinearLayout.GONE);
				
				Toast.makeText(mContext, "已粘贴", Toast.LENGTH_SHORT).show();
			}
		});
        
        tC.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies the whole note, not only a selection.
				clipboard.setText(stockNode.getText().toString());
				
				LiEdit.setVisibility(LinearLayout.GONE);
				
				Toast.makeText(mContext, "已复制", Toast.LENGTH_SHORT).show();
			}
		});
        
	}
	
	/**
	 * Rewrites the note as one row: an existing row keyed by the code and diarydate is deleted
	 * first, then a full row is inserted from the current field values.
	 */
	public void saveNode(String diarydate, boolean ifaddedit, String stockNodeStr){

		String deal = "";
		try {
			// If nothing is checked or the lookup throws, the exception is swallowed and deal
			// stays empty.
			RadioButton stcok_deal_checked = (RadioButton)stcok_deal.findViewById(stcok_deal.getCheckedRadioButtonId());
			deal = stcok_deal_checked.getText().toString().trim();
		} catch(Exception e)
		{
		}
		
		long ln = 0;
		// Runs before the insert so an edited note replaces its old row rather than adding a
		// second one under the same code and date.
		if (!diarydate.equals("")) { //已有的笔记先删除再重新插入
			sdbmanager.deleStocks(ORGStcokCode,diarydate);
		}
		// Normal mode stores the picked date and the edited text. Append mode keeps the original
		// date as the key and stores the old text, a blank line, "[追记] ", the new date, a newline
		// and the new text. The flag becomes "2" when the warning is checked, else "1" when
		// important is checked, else "0".
		ln = sdbmanager.insertStock(ORGStcokCode, ((ifaddedit == false) ? stockNodeDate.getText().toString().trim() : diarydate), ((ifaddedit == false) ? stockNode.getText().toString().trim() : stockNodeStr + "\n\n[追记] " + stockNodeDate.getText().toString().trim() + "\n" + stockNode.getText().toString().trim()), deal, stcok_hands.getText().toString().trim(), stcok_total.getText().toString().trim(), stcok_price.getText().toString().trim(), warnDate.getText().toString().trim(), (stcok_warn.isChecked() ? "2" : (stcok_import.isChecked() ? "1" : "0")));
		
		// A positive result from insertStock is taken as success; anything else only shows the
		// failure toast and leaves the popup open.
		if (ln > 0) {
			ifupdated = true;
			// The keyboard is hidden before dismissing, because the note field was focused and may
			// still hold the input method.
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
			if (imm.isActive()) 
				imm.hideSoftInputFromWindow(stockNode.getWindowToken(), 0);
			
			if (popupEdit!=null && popupEdit.isShowing()){
				popupEdit.dismiss();
				popupEdit = null;
				Toast.makeText(mContext, "已保存", Toast.LENGTH_SHORT).show();

				Toast.makeText(mContext, "正在更新列表...", Toast.LENGTH_LONG).show();
				// commit writes the flag synchronously, so a reader woken by the refresh sees it
				// set.
				Editor editor = pre.edit();
				editor.putBoolean("ifNewNode", true);
				editor.commit();

			}
			
		} else {
			Toast.makeText(mContext, "保存失败", Toast.LENGTH_SHORT).show();
		}
		
	}

	
	/**
	 * Opens a dialog with a date picker and a 24-hour time picker, seeded from the text in tDate,
	 * and on OK writes the chosen moment back to tDate as "yyyy-MM-dd HH:mm".
	 */
	public void openDatePicker(View v, final TextView tDate) {
		
 		View view = View.inflate(mContext.getApplicationContext(), R.layout.date_time_picker, null);
 		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.new_act_date_picker);
 		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.new_act_time_picker);
 		
 		final int year, month, day, hour, minute;

 		// An empty field starts the pickers at the current date and time.
 		if (tDate.getText().toString().equals("")) {
 			Calendar c = Calendar.getInstance();
 	 		year = c.get(Calendar.YEAR);
 	 		month = c.get(Calendar.MONTH);
 	 		day = c.get(Calendar.DAY_OF_MONTH);
 	 		hour = c.get(Calendar.HOUR_OF_DAY);
 	 		minute = c.get(Calendar.MINUTE);
 		} else {
 			// Expects exactly "yyyy-MM-dd HH:mm", the format that ShowEditNotes and the OK
 			// handler write. For "…-03-…", characters 5–7 give 3, minus 1 gives 2, because Calendar
 			// months start at 0. The minute is read from index 14 to the end.
 			year = Integer.parseInt(tDate.getText().toString().substring(0, 4));
 			month = Integer.parseInt(tDate.getText().toString().substring(5, 7)) - 1;
 			day = Integer.parseInt(tDate.getText().toString().substring(8, 10));
 			hour = Integer.parseInt(tDate.getText().toString().substring(11, 13));
 			minute = Integer.parseInt(tDate.getText().toString().substring(14));
 		}
 		
 		// No change listener is passed; the chosen values are read only when OK is pressed.
 		datePicker.init(year, month, day, null);			//初始化时间
 		timePicker.setIs24HourView(true);
 		timePicker.setCurrentHour(hour);
 		timePicker.setCurrentMinute(minute);
 		
 		//true表示是24小时显示格式
 		
 		Builder builder = new AlertDialog.Builder(mContext);
 		builder.setView(view);
 		builder.setTitle("计划与提醒时间设置");
 		
 		// Cancelling or dismissing the dialog leaves tDate unchanged.
 		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {		
 			@Override
 			public void onClick(DialogInterface dialog, int which) {
 				String arrive_year, arrive_month, arrive_day, arrive_hour;
 				
 				// Each part is zero-padded to two digits when below 10, e.g. month index 2 gives
 				// "03" and minute 5 gives "05", so the result keeps fixed positions for the
 				// substring parsing above.
 				if (datePicker.getYear() < 10) {
 					arrive_year = "0" + (datePicker.getYear());
 				} else {
 					arrive_year = "" + (datePicker.getYear());
 				}
 				
 				// DatePicker months are 0-based, so 1 is added back before formatting.
 				if (datePicker.getMonth()+1 < 10) {
 					arrive_month = "0" + (datePicker.getMonth()+1);
 				} else {
 					arrive_month = "" + (datePicker.getMonth()+1);
 				}
 				
 				if (datePicker.getDayOfMonth() < 10) {
 					arrive_day = "0" + datePicker.getDayOfMonth();
 				} else {
 					arrive_day = "" + datePicker.getDayOfMonth();
 				}
 				
 				if (timePicker.getCurrentHour() < 10) {
 					arrive_hour = "0" + timePicker.getCurrentHour();
 				} else {
 					arrive_hour = "" + timePicker.getCurrentHour();
 				}
 				
 				String arrive_minute;
 				if (timePicker.getCurrentMinute() < 10) {
 					arrive_minute = "0" + timePicker.getCurrentMinute();
 				} else {
 					arrive_minute = "" + timePicker.getCurrentMinute();
 				}
 				
 				String dateStr = arrive_year + "-" + arrive_month + "-" + arrive_day + " " + arrive_hour + ":" + arrive_minute;
 				
 				tDate.setText(dateStr);
 			}
 		});
 			
 		builder.show();
 	}
	
}
