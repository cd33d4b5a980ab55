/*
 * Runs the main menu screen of an inspection tablet app: it chooses a layout by device model,
 * shows storage and work counts, and opens inspection or work-list screens for two work types
 * through popup menus. A background sync is its core. When the screen is entered, the sync
 * refreshes the reference tables from the server. In every run it then purges old uploaded
 * inspections and their photo files, and uploads pending aged and battery inspections. Preferences
 * hold the per-table version numbers, the last sync date and a flag. After the first full
 * download, that flag limits later downloads to tables whose server version is newer. One writable
 * database is opened before the background work and closed after it.
 */
package net.milavio.pqms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import net.milavio.common.Base64Util;
import net.milavio.common.DBHelper;
import net.milavio.common.DeviceUtils;
import net.milavio.common.HttpData;
import net.milavio.common.HttpRequest;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.MobizPrefUtils;
import net.milavio.common.MobizUtils;
import net.milavio.common.MsgManager;
import net.milavio.pqms.aged.R;
import net.milavio.pqms.worklist.WorkListActivity;

/**
 * The activity is its own click listener for all four buttons, and onClick dispatches on the view
 * id.
 */
public class MenuActivity extends Activity implements View.OnClickListener{
	Context mContext;
	Button btnInspection;
	Button btnLogView;
	Button btnSync;
	MobizPrefUtils prefs;	
	/**
	 * These type strings are passed as the "Type" extra to both MainActivity and WorkListActivity,
	 * so the receiving screens must compare against the same values.
	 */
	public static final String WORK_TYPE_AGED = "AGED";
	public static final String WORK_TYPE_BATTERY = "BATTERY";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Two listed model strings get activity_menu and every other model gets
		// activity_menu_other. Both layouts must define the same view ids, because the
		// findViewById calls below run whatever layout was chosen.
		super.onCreate(savedInstanceState);
		/*
		 * 태블릿 모델에 따라 레이아웃 다르게 설정
		 */
		String deviceModel = DeviceUtils.getDeviceInfo(DeviceUtils.DEVICE_MODEL);
		Log.e("GSSHIN", deviceModel);
		if (deviceModel.equals("GT-P3113")) {
			setContentView(R.layout.activity_menu);
		} else if (deviceModel.equals("SM-T210R")) {
			setContentView(R.layout.activity_menu);
		} else {
			setContentView(R.layout.activity_menu_other);
		}

		Log.e("GSSHIN", "MenuActivity");
				
		mContext = this;
		prefs = new MobizPrefUtils(mContext);
		btnInspection = findViewById(R.id.btnInpection);
		btnInspection.setOnClickListener(this);
		btnSync = findViewById(R.id.btnSync);
		btnSync.setOnClickListener(this);
		// The sync button shows the stored last sync date only when one exists; otherwise it keeps
		// the label from the layout.
		if(!prefs.getString("DATA_SYNC_DATE", "").equals(""))
		{
			btnSync.setText("Last sync : " + prefs.getString("DATA_SYNC_DATE", ""));
		}
		
		btnLogView = findViewById(R.id.btnLogView);
		btnLogView.setOnClickListener(this);	
		
		Button btnlogout = findViewById(R.id.btnLogout);
		btnlogout.setOnClickListener(this);
		// The counts are shown before the sync starts, so they reflect pre-sync values until
		// onPostExecute refreshes them after a successful run.
		setTextView();
		
		
		// Passing true makes this entry sync download reference data, and a failure dialog then
		// closes the screen when dismissed.
		DataSync(true);
	}

	/**
	 * Both popup items open MainActivity with the matching work type. The listener returns true
	 * for every item, including unknown ids, so the click is always treated as consumed.
	 */
	public void onPopupButtonClick(View button)
	{
		PopupMenu popup = new PopupMenu(this, button);
		MenuInflater inflater=popup.getMenuInflater();
		inflater.inflate(R.menu.popup, popup.getMenu());
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
				public boolean onMenuItemClick(MenuItem item){
					Intent intent = null;
				
					switch (item.getItemId()) {
					case R.id.itemAgedMaint:
						intent = new Intent(mContext, MainActivity.class);
						intent.putExtra("Type", WORK_TYPE_AGED);
						startActivity(intent);
						break;
					case R.id.itemBatteryMaint:
						intent = new Intent(mContext, MainActivity.class);
						intent.putExtra("Type", WORK_TYPE_BATTERY);
						startActivity(intent);
						break;
					default:
						break;
					}
					return true;		
				
				}
			});
		
		popup.show();
	}
	
	

	/**
	 * Refreshes storage and counts when the user returns from an inspection screen, which may have
	 * added unuploaded work. Because onResume also follows onCreate, the first display is computed
	 * twice.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setTextView();
	}

	/**
	 * 저장공간 및 작업현황 표시
	 */
	private void setTextView() {
		
		TextView lbtotal = findViewById(R.id.lb_total);

		// Total bytes are divided by 1024 three times. For example, 17179869184 bytes becomes
		// "16.00GB".
		String str = String.format("%.2fGB", GetTotalInternalMemorySize() / 1024.0 / 1024.0 / 1024.0);
		lbtotal.setText(str);
		
		long total = GetTotalInternalMemorySize();
		long able = GetAvailableInternalMemorySize();
		
		// Free space as a percentage of total, for example 2 GiB free of 16 GiB gives "
		// (12.50%)". The division is done in double, so a zero total yields a non-numeric value
		// rather than an exception.
		String per = String.format("  (%.2f%%)", able/(double)total*100);
		Log.i("per", per);
		
		if (able/1024.0<0) {
			TextView tvable = findViewById(R.id.lb_able);
			str = String.format("%.2fB%s", GetTotalInternalMemorySize(), per);
			tvable.setText(str);
			tvable.setTextColor(Color.RED);
		} else if (able/1024.0<1024.0){
			TextView tvable = findViewById(R.id.lb_able);
			str = String.format("%.2fKB%s", able / 1024.0, per);
			tvable.setText(str);			
			tvable.setTextColor(Color.RED);
			
		} else if ((able/1024.0/1024.0)<1024){
			TextView tvable = findViewById(R.id.lb_able);
			str = String.format("%.2fMB%s", (able / 1024.0) / 1024.0, per);
			tvable.setText(str);
			if(able/1024.0/1024.0<500) {
				tvable.setTextColor(Color.RED);		
			} else {
				tvable.setTextColor(Color.YELLOW);					
			}
		} else {

			TextView tvable = findViewById(R.id.lb_able);
			str = String.format("%.2fGB%s", (able / 1024.0) / 1024.0/1024.0, per);
			tvable.setText(str);
			tvable.setTextColor(Color.GREEN);		
		}
		
		((TextView)findViewById(R.id.tbx_total_work)).setText("Total Work :" + String.valueOf(DBHelper.getTBLcount("TBL_AGED_INSPECTION_MASTER", "", mContext)+ DBHelper.getTBLcount("TBL_BATTERY_INSPECTION_MASTER", "", mContext)));
		((TextView)findViewById(R.id.tbx_nup_work)).setText("Not Upload :" + String.valueOf(DBHelper.getTBLcount("TBL_AGED_INSPECTION_MASTER", " SAVE_YN='N'", mContext) + DBHelper.getTBLcount("TBL_BATTERY_INSPECTION_MASTER", " SAVE_YN='N'", mContext)));
		
		
	}

	/**
	 * Returns block count times block size for the data partition. Both values are held in long
	 * before multiplying, so large partitions do not overflow int.
	 */
	private static long GetTotalInternalMemorySize() {
		File path = Environment.getDataDirectory(); 
		StatFs stat = new StatFs(path.getPath()); 
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();            //전체 총 블럭 수
		return totalBlocks * blockSize;
		
	}
	
	/**
	 * Uses the blocks available to applications, so the result can be smaller than the partition's
	 * raw free space.
	 */
	private static long GetAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory(); 
		StatFs stat = new StatFs(path.getPath()); 
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();   //현재 사용가능한 블럭 수
		return availableBlocks * blockSize;
	}	
	@Override
	public void onClick(View v) {
		// Logout goes through onBackPressed so it gets the same confirmation dialog. Sync passes
		// false, which skips the reference download and does not close the screen on failure.
		switch (v.getId()) {
		case R.id.btnLogout:
			this.onBackPressed();
			break;
		case R.id.btnInpection:
			onPopupButtonClick(v);
			break;
		case R.id.btnSync:
			DataSync(false);
			break;
		case R.id.btnLogView:
			onPopupWorkListButtonClick(v);
		default:
			break;
		}
	}

	/**
	 * Uses the same popup menu resource as the inspection button, but both items open
	 * WorkListActivity with the chosen work type instead.
	 */
	public void onPopupWorkListButtonClick(View button) {
		PopupMenu popup = new PopupMenu(this, button);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup, popup.getMenu());

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = null;

				switch (item.getItemId()) {
				case R.id.itemAgedMaint:
					intent = new Intent(mContext, WorkListActivity.class);
					intent.putExtra("Type", WORK_TYPE_AGED);
					startActivity(intent);
					break;
				case R.id.itemBatteryMaint:
					intent = new Intent(mContext, WorkListActivity.class);
					intent.putExtra("Type", WORK_TYPE_BATTERY);
					startActivity(intent);
					break;
				default:
					break;
				}
				return true;

			}
		});

		popup.show();
	}
	
	/**
	 * 데이터 동기화 (SYNC)
	 */
	private void DataSync(final boolean sync)
	{
		// The task takes no input, publishes String progress messages to the dialog, and returns
		// whether the sync reached the end.
		new AsyncTask<Void, String, Boolean>() {
			ProgressDialog dlg = null;
			String resultMsg = "";
			// The helper is created when the task object is built, and the database itself is
			// opened in onPreExecute.
			DBHelper helper = new DBHelper(mContext);
			SQLiteDatabase mDB = null;
			@Override
			protected void onProgressUpdate(String... values) {
				// The dialog is always non-null here, because onPreExecute runs before any
				// progress can be published.
				dlg.setMessage(values[0]);
			}			
			@Override
			protected void onPreExecute() {
				// The dialog is indeterminate and not cancelable, so the user cannot leave it
				// while the sync runs.
				dlg = ProgressDialog.show(mContext, "", "Data Sync Start", true, false);
				// One writable connection is opened here and used by every download, purge and
				// upload step. It is closed in onPostExecute whether the result is true or false.
				mDB = helper.getWritableDatabase();
			}
			@Override
			protected void onPostExecute(Boolean result) {

				dlg.dismiss();
				mDB.close();
				// On success the button shows the date saved in doInBackground. A dialog appears
				// only if some message was set, so a run with nothing pending and no upload shows
				// none. On failure the message dialog's OK button calls back() only for the entry
				// sync.
				if (result) {
					btnSync.setText("Last sync : " + prefs.getString("DATA_SYNC_DATE", ""));
					setTextView();
					if(!resultMsg.equals(""))
						MsgManager.showDialog(mContext, resultMsg, null);
				} else {
					MsgManager.showDialog(mContext, resultMsg, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(sync)
								back();
						}
					});
				}
			}

			@Override
			protected Boolean doInBackground(Void... arg0) {
				
				publishProgress("Check Network");
				// Without a connection the task returns at once, so neither the purge nor the
				// upload runs.
				if (!MobizHttpRequest.IsConnection(mContext)) {
					resultMsg = mContext.getString(R.string.msg_error_wifi_status);
					return false;
				}

				//========================================================================
				// 화면 진입 시(sync=true)에만 기준정보 동기화, 서버 버전이 더 새로운 항목만 받음
				//========================================================================
				if (sync) {
					// ENC_UPDATE_YN becomes "Y" only at the end of a complete reference sync.
					// Until then every table is downloaded regardless of version. The stored
					// versions are strings parsed to double, defaulting to "0.0".
					boolean isEnc = "Y".equals(prefs.getString("ENC_UPDATE_YN", "N"));
					double comCurSync = Double.parseDouble(prefs.getString("COM_DYNC_DATE", "0.0"));
					double SheetCurSyncAM = Double.parseDouble(prefs.getString("SHT_DYNC_DATE","0.0"));
					double vinCurSync = Double.parseDouble(prefs.getString("VIN_DYNC_DATE","0.0"));
					double portCurSync = Double.parseDouble(prefs.getString("PORT_DYNC_DATE","0.0"));
					double SheetCurSyncBM = Double.parseDouble(prefs.getString("BM_SHT_DYNC_DATE","0.0"));
					
					// New versions start at 0. If the version reply is empty or starts with "200",
					// no server version exceeds the stored one, so once the flag is "Y" nothing is
					// downloaded.
					double comNewSync = 0;
					double vinNewSync = 0;
					double shtNewSync = 0;
					double portNewSync = 0;
					double SheetNewSyncBM = 0;
					
					/*
					 *  /jsp/tablet/CommonDataSync.jsp 파일을 요청
					 */
					// Server replies begin with a three-character status. A reply starting with
					// "200" is treated as having no data. The payload runs from index 4 up to, but
					// not including, the last character. It is split into records on the record
					// separator, and each record into fields on the field separator.
					String strSyncDate = MobizHttpRequest.GetHttpPostResponse("/jsp/tablet/CommonDataSync.jsp",new String[] { "up_string,\u25cf" },mContext);
					if (strSyncDate.length() != 0 && !strSyncDate.substring(0, 3).equals("200")) {
						
						// Only the first record of the version reply is read.
						String[] strArray = strSyncDate.substring(4,strSyncDate.length() - 1).split("\u25c8");
						if (strArray.length > 0) {
							String[] strData = strArray[0].split("\u25cf");
							
							
							//업데이트에 필요한 항목이 부족한지 아닌가 체크
							if(strData.length < 7) {
								return false;
							}
							
							try {
								// Fields 0, 2, 3, 5 and 6 are compared with COM_DYNC_DATE,
								// VIN_DYNC_DATE, PORT_DYNC_DATE, SHT_DYNC_DATE and
								// BM_SHT_DYNC_DATE respectively. Fields 1 and 4 are not read. A
								// field that does not parse as a number ends the task with false.
								comNewSync = Double.parseDouble(strData[0]);
								vinNewSync = Double.parseDouble(strData[2]);
								portNewSync = Double.parseDouble(strData[3]);
								shtNewSync = Double.parseDouble(strData[5]);
								SheetNewSyncBM = Double.parseDouble(strData[6]);
							} catch (NumberFormatException e) {
								return false;
							}
						}
					} else {
						resultMsg = "";
					}
					// Each download step follows the same pattern: fetch, reject an empty or "200"
					// reply, begin a transaction, delete every row, insert each record, commit,
					// and only then store the new version. If an exception occurs, the transaction
					// ends without being marked successful, so SQLite rolls back both the delete
					// and the inserts and the old table contents remain.
					if(!isEnc || comNewSync > comCurSync) {
						//============================================================================
						//웹서버로부터 CODE data sync
						//============================================================================
						try  {
							publishProgress("CODE Data sync...");
							
							String strResponse = MobizHttpRequest.GetHttpPostResponse("/jsp/tablet/CommonCodeSync_Def.jsp",new String[] { "up_string,\u25cf" }, mContext);
							
							if (strResponse.length() == 0 || strResponse.substring(0, 3).equals("200")) {
								resultMsg = "Data NULL... HTTP Request Error - Check Wi-fi Status...";
								return false;
							}
							//데이터가 제대로 넘어왔다면
							String[] strArray = strResponse.substring(4,strResponse.length() - 1).split("\u25c8");
							Log.d("GSSHIN", "DB OPEN = " + String.valueOf(mDB.isOpen()));
							// The delete and the inserts share one transaction, so a failure
							// partway through never leaves the table empty or half-filled.
							mDB.beginTransaction();
							mDB.delete("TBL_DEFECT", null, null);
							int iCount = strArray.length;
							for (int i = 0; i < iCount; i++) {
								// The split limit is one more than the count from getStringCount.
								// Any positive limit keeps trailing empty strings that a plain
								// split would drop, so a record ending with an empty field still
								// yields that field.
								String[] strData = strArray[i].split("\u25cf", MobizUtils.getStringCount(strArray[i], '\u25cf') + 1);
								// One placeholder is built per received field, while the column
								// list names six columns. A record with a different field count
								// makes execSQL throw, which rolls the table back.
								String strQuery = "INSERT INTO TBL_DEFECT (DEFECT_CD, DEFECT_NM, P_DEFECT_CD, SECT, REF_TXT, REF_DEF_CD) VALUES (";
								Object[] bindArgs = new Object[strData.length];
								for (int j = 0; j < strData.length; j++) {
									if (j > 0)
										strQuery += ",";
									strQuery += "?";
									// Only the first field, DEFECT_CD, is Base64-encoded before
									// storage; the other fields are stored as received.
									if (j == 0) // BASE64 INDEX
										bindArgs[j] = Base64Util.encode(strData[j]);
									else
										bindArgs[j] = strData[j];
								}
								strQuery += ");";
								Log.d("GSSHIN", strQuery);
								mDB.execSQL(strQuery, bindArgs);
								// The counter is zero-based, so the last message shows one less
								// than the total, for example 99/100.
								publishProgress("CODE Data sync..." + String.valueOf(i) + "/"+ String.valueOf(iCount));
							}
							mDB.setTransactionSuccessful();
							mDB.endTransaction();
							// The version is saved only after the commit, so a failed download
							// keeps the old version and is retried on the next entry.
							prefs.putString("COM_DYNC_DATE", String.valueOf(comNewSync));
						} catch (Exception e) {
							if (mDB.inTransaction())
								mDB.endTransaction();
							resultMsg = "CODE data sync Fail. Please log in.";
							Log.e("WJKIM", e.getMessage());
							return false;
						}
					}
					// This step runs if the VIN version, the aged sheet version or the battery
					// sheet version is newer, and it downloads both VIN tables in two separate
					// transactions.
					if(!isEnc || vinNewSync > vinCurSync || shtNewSync > SheetCurSyncAM || SheetNewSyncBM > SheetCurSyncBM) {
						//============================================================================
						//웹서버로부터 VIN 모델 data sync (Aged, Battery)
						//============================================================================
						try  {
							publishProgress("VIN Data For Aged sync...");
							String strResponse = MobizHttpRequest.GetHttpPostResponse("/jsp/tablet/AgedVinModelSync.jsp", new String[] { "up_string,\u25cf" },mContext);
							
							if (strResponse.length() == 0 || strResponse.substring(0, 3).equals("200")) {
								resultMsg = "Data NULL... HTTP Request Error - Check Wi-fi Status...";
								return false;
							}
							String[] strArray = strResponse.substring(4,strResponse.length() - 1).split("\u25c8");
							Log.d("GSSHIN", "DB OPEN = " + String.valueOf(mDB.isOpen()));
							mDB.beginTransaction();
							mDB.delete("TBL_VIN", null, null);
							int iCount = strArray.length;
							for (int i = 0; i < iCount; i++) {
								String[] strData = strArray[i].split("\u25cf", MobizUtils.getStringCount(strArray[i], '\u25cf') + 1);
								String strQuery = "INSERT INTO TBL_VIN (VIN_MODEL, MODEL_ID, MODEL_CD, MODEL_NM, COMP_CD, SHEET_CD, PIO_YN, MAINTENANCE_DAY) " 
										+ " VALUES (?,?,?,?,?,?,?,?);";
								// Exactly eight fields are read. A shorter record throws an index
								// exception, which is caught below and rolls back this table.
								// Fields 0 and 2 are stored as received, and the rest are
								// Base64-encoded.
								Object[] bindArgs = new Object[] {
										strData[0],
										Base64Util.encode(strData[1]),
										strData[2],
										Base64Util.encode(strData[3]),
										Base64Util.encode(strData[4]),
										Base64Util.encode(strData[5]),
										Base64Util.encode(strData[6]),
										Base64Util.encode(strData[7]) };
								
								Log.d("ISYI", " ---- INSERT doInBackground [" + strArray[i] + "]");
								mDB.execSQL(strQuery, bindArgs);
								publishProgress("VIN Data sync..." + String.valueOf(i)+ "/"+ String.valueOf(iCount));
							}
							mDB.setTransactionSuccessful();
							mDB.endTransaction();
							
						} catch (Exception e) {
							if (mDB.inTransaction())
								mDB.endTransaction();
							Log.e("WJKIM", e.getMessage());
							resultMsg = "VIN data sync Fail. Please log in.";
							return false;
						}
						// The battery VIN table has its own transaction. If it fails after the
						// aged VIN table has committed, TBL_VIN keeps its new contents and both
						// tables are downloaded again next time, because the version is saved only
						// after this second step.
						try  {
							publishProgress("VIN Data For Battery sync...");
							String strResponse = MobizHttpRequest.GetHttpPostResponse("/jsp/tablet/BatteryVinModelSync.jsp", new String[] { "up_string,\u25cf" },mContext);
							
							if (strResponse.length() == 0 || strResponse.substring(0, 3).equals("200")) {
								resultMsg = "Data NULL... HTTP Request Error - Check Wi-fi Status...";
								return false;
							}
							String[] strArray = strResponse.substring(4,strResponse.length() - 1).split("\u25c8");
							Log.d("GSSHIN", "DB OPEN = " + String.valueOf(mDB.isOpen()));
							mDB.beginTransaction();
							mDB.delete("TBL_VIN_BATTERY", null, null);
							int iCount = strArray.length;
							for (int i = 0; i < iCount; i++) {
								String[] strData = strArray[i].split("\u25cf", MobizUtils.getStringCount(strArray[i], '\u25cf') + 1);
								String strQuery = "INSERT INTO TBL_VIN_BATTERY (VIN_MODEL, MODEL_ID, MODEL_CD, MODEL_NM, COMP_CD, SHEET_CD, PIO_YN, MAINTENANCE_DAY) " 
										+ " VALUES (?,?,?,?,?,?,?,?);";
								Object[] bindArgs = new Object[] {
										strData[0],
										Base64Util.encode(strData[1]),
										strData[2],
										Base64Util.encode(strData[3]),
										Base64Util.encode(strData[4]),
										Base64Util.encode(strData[5]),
										Base64Util.encode(strData[6]),
										Base64Util.encode(strData[7]) };
								
								Log.d("ISYI", " ---- INSERT doInBackground [" + strArray[i] + "]");
								mDB.execSQL(strQuery, bindArgs);
								publishProgress("VIN Data For Battery sync..." + String.valueOf(i)+ "/"+ String.valueOf(iCount));
							}					
							mDB.setTransactionSuccessful();
							mDB.endTransaction();
							prefs.putString("VIN_DYNC_DATE", String.valueOf(vinNewSync));
							
						} catch (Exception e) {
							if (mDB.inTransaction())
								mDB.endTransaction();
							Log.e("WJKIM", e.getMessage());
							resultMsg = "VIN data sync Fail. Please log in.";
							return false;
						}
					}				
					// Port records are inserted with one placeholder per field and no encoding,
					// against a two-column list.
					if(!isEnc || portNewSync > portCurSync) {
						//============================================================================
						//웹서버로부터 PORT data sync
						//============================================================================
						try  {
							publishProgress("PORT Data sync...");
							String strResponse = MobizHttpRequest.GetHttpPostResponse("/jsp/tablet/CommonPortSync.jsp",new String[] { "up_string,\u25cf" }, mContext);
		
							if (strResponse.length() == 0 || strResponse.substring(0, 3).equals("200")) {
								resultMsg = "Data NULL... HTTP Request Error - Check Wi-fi Status...";
								return false;
							}
							String[] strArray = strResponse.substring(4,strResponse.length() - 1).split("\u25c8");
							Log.d("GSSHIN", "DB OPEN = " + String.valueOf(mDB.isOpen()));
							mDB.beginTransaction();
							mDB.delete("TBL_PORT", null, null);
							int iCount = strArray.length;
							for (int i = 0; i < iCount; i++) {
								String[] strData = strArray[i].split("\u25cf", MobizUtils.getStringCount(strArray[i], '\u25cf') + 1);
								// A port record must carry exactly two fields to match the two
								// named columns.
								String strQuery = "INSERT INTO TBL_PORT (PORT_ID, PORT_NM) VALUES (";
								Object[] bindArgs = new Object[strData.length];
								for (int j = 0; j < strData.length; j++) {
									if (j > 0)
										strQuery += ",";
									strQuery += "?";
									bindArgs[j] = strData[j];
								}
								strQuery += ");";
								Log.d("GSSHIN", strQuery);
								mDB.execSQL(strQuery, bindArgs);
								publishProgress("PORT Data sync..." + String.valueOf(i)+ "/"+ String.valueOf(iCount));
							}
							mDB.setTransactionSuccessful();
							mDB.endTransaction();
							prefs.putString("PORT_DYNC_DATE", String.valueOf(portNewSync));
						} catch (Exception e) {
							if (mDB.inTransaction())
								mDB.endTransaction();
							resultMsg = "Port data sync Fail. Please log in.";
							Log.e("WJKIM", e.getMessage());
							return false;
						}
					}
					if(!isEnc || shtNewSync > SheetCurSyncAM) {
						//============================================================================
						//웹서버로부터 sheet data sync
						//============================================================================
						try  {
							publishProgress("Sheet Data sync...");
							// Unlike the other download steps, a reply starting with "200" is not
							// a failure here. The aged sheet table is left untouched, its version
							// is not updated, and the task moves on to the next step.
							String strResponse = MobizHttpRequest.GetHttpPostResponse("/jsp/tablet/AgedMaintSheetSync.jsp", new String[] { "up_string,\u25cf" }, mContext, 100000);
							
							if (strResponse.length() == 0)  {
								resultMsg = "Data NULL... HTTP Request Error - Check Wi-fi Status...";
								return false;
								
							} else {
								if(!strResponse.substring(0, 3).equals("200")) {
									String[] strArray = strResponse.substring(4, strResponse.length() - 1).split("\u25c8");
										
									Log.d("GSSHIN", "DB OPEN = " + String.valueOf(mDB.isOpen()));
									mDB.beginTransaction();
									mDB.delete(DBHelper.TBL_AGED_SHEET, null, null);
									for (int i = 0; i < strArray.length; i++) {
										String[] strData = strArray[i].split("\u25cf", MobizUtils.getStringCount(strArray[i], '\u25cf') + 1);
										 // Values are spliced into the SQL text rather than bound.
										 // Field 14, ODR, is the only value inserted as raw text,
										 // and doubling its single quotes keeps it inside its
										 // literal. The other fields are Base64-encoded. A record
										 // needs at least sixteen fields, or the exception rolls
										 // back the whole sheet table.
										 String strQuery = "INSERT INTO "+DBHelper.TBL_AGED_SHEET+" (MODEL_ID,			ITEM_CD ,			ITEM_NM ,			CHECK_CD ,		CHECK_NM ,		VIEW_TYPE ,		CHECK_TYPE ,		PHOTO_YN ,		REQ_YN ,			FOLD_YN ,			DELAER,			SHEET_CD,			COMP_CD,			MODEL_YEAR,		ODR,				MAINTENANCE_DAY	)"+
												           " VALUES ('"+ 
												    	Base64Util.encode(strData[0].replaceAll("'", "''")) + "','" + //MODEL_ID
														Base64Util.encode(strData[1].replaceAll("'", "''")) + "','" + //ITEM_CD
														Base64Util.encode(strData[2].replaceAll("'", "''")) + "','" + //ITEM_NM
														Base64Util.encode(strData[3].replaceAll("'", "''")) + "','" + //CHECK_CD
														Base64Util.encode(strData[4].replaceAll("'", "''")) + "','" + //CHECK_NM
														Base64Util.encode(strData[5].replaceAll("'", "''")) + "','" + //VIEW_TYPE
														Base64Util.encode(strData[6].replaceAll("'", "''")) + "','" + //CHECK_TYPE
														Base64Util.encode(strData[7].replaceAll("'", "''")) + "','" + //PHOTO_YN
														Base64Util.encode(strData[8].replaceAll("'", "''")) + "','" + //REQ_YN
														Base64Util.encode(strData[9].replaceAll("'", "''")) + "','" + //FOLD_YN
														Base64Util.encode(strData[10].replaceAll("'", "''")) + "','" + //DELAER
														Base64Util.encode(strData[11].replaceAll("'", "''")) + "','" + //SHEET_CD
														Base64Util.encode(strData[12].replaceAll("'", "''")) + "','" + //COMP_CD
														Base64Util.encode(strData[13].replaceAll("'", "''")) + "','" + //MODEL_YEAR
														strData[14].replaceAll("'", "''") + "','" +                    //ODR
														Base64Util.encode(strData[15].replaceAll("'", "''")) + "')";   //MAINTENANCE_DAY 
														
														
										 
										// Only the VALUES part of the statement is logged.
										Log.d("GSSHIN", strQuery.substring(strQuery.indexOf("VALUES")));
										mDB.execSQL(strQuery);
										publishProgress("SHEET Data sync..." + String.valueOf(i) + "/" + String.valueOf(strArray.length));
									}
									mDB.setTransactionSuccessful();
									mDB.endTransaction();
									prefs.putString("SHT_DYNC_DATE", String.valueOf(shtNewSync));
								}								 
							}							    
						} catch (Exception e) {
							if (mDB.inTransaction())
								mDB.endTransaction();
							Log.e("WJKIM", e.getMessage());
							resultMsg = "Sheet data sync Fail. Please log in.";
							return false;
						}
					}
					if(!isEnc || SheetNewSyncBM > SheetCurSyncBM) {
						//============================================================================
						//웹서버로부터 battery sheet data sync
						//============================================================================
						try  {
							publishProgress("Sheet Data sync...");
							// Mirrors the aged sheet step for the battery sheet table and
							// BM_SHT_DYNC_DATE, including leaving the table unchanged on a "200"
							// reply.
							String strResponse = MobizHttpRequest.GetHttpPostResponse("/jsp/tablet/BatteryMaintSheetSync.jsp", new String[] { "up_string,\u25cf" }, mContext, 100000);
							
							if (strResponse.length() == 0)  {
								resultMsg = "Data NULL... HTTP Request Error - Check Wi-fi Status...";
								return false;
								
							} else {
								if(!strResponse.substring(0, 3).equals("200")) {
									String[] strArray = strResponse.substring(4, strResponse.length() - 1).split("\u25c8");
										
									Log.d("GSSHIN", "DB OPEN = " + String.valueOf(mDB.isOpen()));
									mDB.beginTransaction();
									mDB.delete(DBHelper.TBL_BATTERY_SHEET, null, null);
									for (int i = 0; i < strArray.length; i++) {
										String[] strData = strArray[i].split("\u25cf", MobizUtils.getStringCount(strArray[i], '\u25cf') + 1);
										 String strQuery = "INSERT INTO "+DBHelper.TBL_BATTERY_SHEET+" (MODEL_ID,			ITEM_CD ,			ITEM_NM ,			CHECK_CD ,		CHECK_NM ,		VIEW_TYPE ,		CHECK_TYPE ,		PHOTO_YN ,		REQ_YN ,			FOLD_YN ,			DELAER,			SHEET_CD,			COMP_CD,			MODEL_YEAR,		ODR,				MAINTENANCE_DAY	)"+
												           " VALUES ('"+ 
												    	Base64Util.encode(strData[0].replaceAll("'", "''")) + "','" + //MODEL_ID
														Base64Util.encode(strData[1].replaceAll("'", "''")) + "','" + //ITEM_CD
														Base64Util.encode(strData[2].replaceAll("'", "''")) + "','" + //ITEM_NM
														Base64Util.encode(strData[3].replaceAll("'", "''")) + "','" + //CHECK_CD
														Base64Util.encode(strData[4].replaceAll("'", "''")) + "','" + //CHECK_NM
														Base64Util.encode(strData[5].replaceAll("'", "''")) + "','" + //VIEW_TYPE
														Base64Util.encode(strData[6].replaceAll("'", "''")) + "','" + //CHECK_TYPE
														Base64Util.encode(strData[7].replaceAll("'", "''")) + "','" + //PHOTO_YN
														Base64Util.encode(strData[8].replaceAll("'", "''")) + "','" + //REQ_YN
														Base64Util.encode(strData[9].replaceAll("'", "''")) + "','" + //FOLD_YN
														Base64Util.encode(strData[10].replaceAll("'", "''")) + "','" + //DELAER
														Base64Util.encode(strData[11].replaceAll("'", "''")) + "','" + //SHEET_CD
														Base64Util.encode(strData[12].replaceAll("'", "''")) + "','" + //COMP_CD
														Base64Util.encode(strData[13].replaceAll("'", "''")) + "','" + //MODEL_YEAR
														strData[14].replaceAll("'", "''") + "','" +                    //ODR
														Base64Util.encode(strData[15].replaceAll("'", "''")) + "')";   //MAINTENANCE_DAY 
														
														
										 
										Log.d("GSSHIN", strQuery.substring(strQuery.indexOf("VALUES")));
										mDB.execSQL(strQuery);
										publishProgress("Battery SHEET Data sync..." + String.valueOf(i) + "/" + String.valueOf(strArray.length));
									}
									mDB.setTransactionSuccessful();
									mDB.endTransaction();
									prefs.putString("BM_SHT_DYNC_DATE", String.valueOf(SheetNewSyncBM));
								}								 
							}							    
						} catch (Exception e) {
							if (mDB.inTransaction())
								mDB.endTransaction();
							Log.e("WJKIM", e.getMessage());
							resultMsg = "Sheet data sync Fail. Please log in.";
							return false;
						}
					}
					// This line is reached only when every selected download step succeeded, since
					// each failure returns. The date shown on the button is recorded here, and the
					// flag is set so later entries download only newer tables.
					prefs.putString("DATA_SYNC_DATE", MobizUtils.getToday());
					prefs.putString("ENC_UPDATE_YN", "Y");
			}
			
			// 업로드 완료 후 보관기간이 지난 작업 데이터 및 사진 파일 삭제
			try {
				// The purge runs for both kinds of sync. DELETE_DAY is passed to getTodayYYYYMMDD2
				// to get a cutoff, and UPLOAD_DATE is compared with it as a string. That
				// comparison orders correctly only while both use the same date format.
				int deleteDay = prefs.getInt("DELETE_DAY", -2);
				// Photo files are deleted from disk before their rows, because the paths are read
				// from those rows.
				Cursor imgCursor = mDB.query(DBHelper.TBL_AGED_INSP_PHOTO,
						new String[]{"IMG_PATH"}, 
						"SAVE_YN='Y' AND ID in ( SELECT ID"
				+ "    FROM "+DBHelper.TBL_AGED_INSP_MASTER
				+ "  WHERE SAVE_YN='Y'"
				+ "     AND UPLOAD_DATE <'" + MobizUtils.getTodayYYYYMMDD2(deleteDay) + "'"
				+ "     AND UPLOAD_DATE IS NOT NULL )",
				null, null, null, null);
				Log.i("WJKIM", "photo count :" +String.valueOf(imgCursor.getCount()));
				while(imgCursor.moveToNext()) {
					Log.i("WJKIM", imgCursor.getString(0));
					// Stored paths are decoded with decode2 before use. A file that is already
					// gone is skipped, and the result of delete is not checked.
					File file = new File(Base64Util.decode2(imgCursor.getString(0)));
					if (file.exists()) {
						Log.i("WJKIM", "file delete");
						file.delete();
					}
				}
				imgCursor.close();
				imgCursor = mDB.query(DBHelper.TBL_BATTERY_INSP_PHOTO,
						new String[]{"IMG_PATH"}, 
						"SAVE_YN='Y' AND ID in ( SELECT ID"
				+ "    FROM "+DBHelper.TBL_BATTERY_INSP_MASTER
				+ "  WHERE SAVE_YN='Y'"
				+ "     AND UPLOAD_DATE <'" + MobizUtils.getTodayYYYYMMDD2(deleteDay) + "'"
				+ "     AND UPLOAD_DATE IS NOT NULL )",
				null, null, null, null);
				Log.i("WJKIM", "photo count :" +String.valueOf(imgCursor.getCount()));
				while(imgCursor.moveToNext()) {
					Log.i("WJKIM", imgCursor.getString(0));
					File file = new File(Base64Util.decode2(imgCursor.getString(0)));
					if (file.exists()) {
						Log.i("WJKIM", "file delete");
						file.delete();
					}
				}
				imgCursor.close();
			// Photo and detail rows are deleted before their master rows. Their subqueries select
			// IDs from the master table, so deleting masters first would leave the child rows
			// behind.
			mDB.execSQL("DELETE FROM "+DBHelper.TBL_AGED_INSP_PHOTO
					+ " WHERE SAVE_YN='Y' AND ID in ( SELECT ID"
			+ "    FROM "+DBHelper.TBL_AGED_INSP_MASTER
			+ "  WHERE SAVE_YN='Y'"
			+ "     AND UPLOAD_DATE <'" + MobizUtils.getTodayYYYYMMDD2(deleteDay) + "'"
			+ "     AND UPLOAD_DATE IS NOT NULL )");
		mDB.execSQL("DELETE FROM "+DBHelper.TBL_AGED_INSP_DTL
				+ " WHERE SAVE_YN='Y' AND ID in ( SELECT ID"
		+ "    FROM "+DBHelper.TBL_AGED_INSP_MASTER
		+ "  WHERE SAVE_YN='Y'"
		+ "     AND UPLOAD_DATE <'" + MobizUtils.getTodayYYYYMMDD2(deleteDay) + "'"
		+ "     AND UPLOAD_DATE IS NOT NULL )");
		mDB.execSQL("DELETE FROM "+DBHelper.TBL_AGED_INSP_MASTER
				+ " WHERE SAVE_YN='Y'"
		+ "     AND UPLOAD_DATE <'" + MobizUtils.getTodayYYYYMMDD2(deleteDay) + "'"
		+ "     AND UPLOAD_DATE IS NOT NULL");
		mDB.execSQL("DELETE FROM "+DBHelper.TBL_BATTERY_INSP_PHOTO
				+ " WHERE SAVE_YN='Y' AND ID in ( SELECT ID"
		+ "    FROM "+DBHelper.TBL_BATTERY_INSP_MASTER
		+ "  WHERE SAVE_YN='Y'"
		+ "     AND UPLOAD_DATE <'" + MobizUtils.getTodayYYYYMMDD2(deleteDay) + "'"
		+ "     AND UPLOAD_DATE IS NOT NULL )");
		mDB.execSQL("DELETE FROM "+DBHelper.TBL_BATTERY_INSP_DTL
				+ " WHERE SAVE_YN='Y' AND ID in ( SELECT ID"
		+ "    FROM "+DBHelper.TBL_BATTERY_INSP_MASTER
		+ "  WHERE SAVE_YN='Y'"
		+ "     AND UPLOAD_DATE <'" + MobizUtils.getTodayYYYYMMDD2(deleteDay) + "'"
		+ "     AND UPLOAD_DATE IS NOT NULL )");
		mDB.execSQL("DELETE FROM "+DBHelper.TBL_BATTERY_INSP_MASTER
				+ " WHERE SAVE_YN='Y'"
		+ "     AND UPLOAD_DATE <'" + MobizUtils.getTodayYYYYMMDD2(deleteDay) + "'"
		+ "     AND UPLOAD_DATE IS NOT NULL");
			} catch (Exception e) {
				Log.e("WJKIM", "SQL ERROR : " + e.toString());
			}
			
			//Upload Inspect data
			ArrayList<String> mastersId = new ArrayList<String>();
			ArrayList<String> encYn = new ArrayList<String>();
			Cursor cursor = mDB.query(DBHelper.TBL_AGED_INSP_MASTER, new String[]{"ID", "ENC_YN"}, "SAVE_YN = 'N'", null, null, null, null);
			Log.i("inspection master count",String.valueOf(cursor.getCount()));
			while(cursor.moveToNext()) {
				mastersId.add(cursor.getString(0));
				encYn.add(cursor.getString(1));
			}
			cursor.close();
			try {
				//Master data
				ArrayList<String> master = null;
				ArrayList<ArrayList<String>> details = null;
				ArrayList<String> detail = null;
				int total =  mastersId.size();
				int SuceCnt = 0;
				int FailCnt = 0;
				// completeYN is declared outside the loop and reassigned for each record from its
				// COMPLETE_YN column, which is always in the selected column list.
				String completeYN = "N";
				for(int k = 0 ; k < mastersId.size() ; k++) {
					//Master
					master = new ArrayList<String>();
					details = new ArrayList<ArrayList<String>>();
					// The column order defines the master field order sent to the server. "'' AS
					// IP" inserts an empty value, and master.get(4) is WORK_PORT, which is used as
					// the port_cd query parameter.
					Cursor mcursor = mDB.query(DBHelper.TBL_AGED_INSP_MASTER, new String[]{
							"VIN_NO","WORK_DATE","MODEL_ID","COMP_CD","WORK_PORT","DELAER","SHEET_CD","WORK_START_TM","WORK_END_TM","NOTE", "LOGIN_USER","'' AS IP", "REPAIR","MILEAGE","LATITUDE","LONGITUDE","WORK_TYPE","COMPLETE_YN"}
					, "SAVE_YN = 'N' AND ID = '"+mastersId.get(k)+"'", null, null, null, null);
					// The record's own ENC_YN decides whether values are Base64-decoded. When
					// decode throws IllegalArgumentException, the raw value is sent instead, so
					// one bad value does not skip the record.
					boolean isEnc = "Y".equals(encYn.get(k));
					mcursor.moveToFirst();
					for(int i = 0 ; i < mcursor.getColumnCount(); ++i) {
						if(mcursor.getColumnName(i).equals("COMPLETE_YN")) {
							completeYN = mcursor.getString(i);						
						}
						if(isEnc) {
							try {
								master.add(Base64Util.decode(mcursor.getString(i)));
							} catch(IllegalArgumentException e) {
								Log.e("BASE64 ERROR [MASTER]",mcursor.getString(i));
								master.add(mcursor.getString(i));
							}
						} else {
							master.add(mcursor.getString(i));
						}
					}
					mcursor.close();
					//Detail
					Cursor dcursor = mDB.query(DBHelper.TBL_AGED_INSP_DTL, new String[]{
							"VIN","WORK_DATE","ITEM_CODE","COMP_CD","WORK_PORT","MODEL_ID","DELAER","SHEET_CD","SECTION_CODE","CATEGORY","ISSUE","PROBLEM","LOCATION","DEFECT_YN","PREE_TEXT", "LOGIN_USER","'' AS IP"}
					, "ID = '"+mastersId.get(k)+"'  AND SAVE_YN = 'N'", null, null, null, null);
					int detailcnt = dcursor.getCount();
					while(dcursor.moveToNext()) {
						detail = new ArrayList<String>();
						for(int j = 0 ; j < dcursor.getColumnCount(); ++j) {
							if(isEnc) {
								// For encoded records, DEFECT_YN is the only detail column passed
								// through without decoding.
								if("DEFECT_YN".equals(dcursor.getColumnName(j))) {
									detail.add(dcursor.getString(j));
								} else {
									try {
										detail.add(Base64Util.decode(dcursor.getString(j)));
									} catch (IllegalArgumentException e) {
										Log.e("BASE64 ERROR [DETAIL]",dcursor.getString(j));
										detail.add(dcursor.getString(j));
									}
								}
							} else {
								detail.add(dcursor.getString(j));
							}
						}
						details.add(detail);
					}
					dcursor.close();
					//파일목록 생성
					Cursor fcursor = mDB.query(DBHelper.TBL_AGED_INSP_PHOTO, new String[]{"IMG_PATH AS IMG_URI"}, "ID = '"+mastersId.get(k)+"'", null, null, null, null);
					ArrayList<HashMap<String, String>> tempFiles = new ArrayList<HashMap<String, String>>();
					HashMap<String, String> newrow;
					while(fcursor.moveToNext()) {
						newrow = new HashMap<String, String>();
						for(int l = 0 ; l < fcursor.getColumnCount() ; ++l) {
							if(isEnc) {
								try {
									newrow.put(fcursor.getColumnName(l), Base64Util.decode(fcursor.getString(l)));
								} catch(IllegalArgumentException e) {
									Log.e("BASE64 ERROR [PHOTO]",fcursor.getString(l));
									newrow.put(fcursor.getColumnName(l), fcursor.getString(l));
								}
							} else {
								newrow.put(fcursor.getColumnName(l), fcursor.getString(l));
							}
						}
						tempFiles.add(newrow);
					}
					fcursor.close();
					// The photo list is wrapped in an outer list because getMakePhotoParams takes
					// a list of lists.
					ArrayList<ArrayList<HashMap<String, String>>> fileArray = new ArrayList<ArrayList<HashMap<String, String>>>();
					fileArray.add(tempFiles);
					ArrayList<File> files = MobizUtils.getMakePhotoParams(fileArray);
					Hashtable<String, String> ht = new Hashtable<String, String>();
					String msstring = MobizUtils.getMakeMasterParams(master);
					String dnstring = MobizUtils.getMakeMastersParams(details);
					Log.i("msstring",msstring);
					Log.i("dnstring",dnstring);
					// ms_string is always sent, while de_cnt and de_string are added only when the
					// record has detail rows.
					if (detailcnt == 0) {
						ht.put("ms_string", msstring);
					} else {
						ht.put("ms_string", msstring);
						ht.put("de_cnt", String.valueOf(detailcnt));
						ht.put("de_string", dnstring);
					}
					HttpData data;
					// A COMPLETE_YN of "Y" selects the complete endpoint; any other value,
					// including null text, selects the partial endpoint.
					if(completeYN.equals("Y")) {
						Log.d("vtran", "Upload Complete!");
						data = HttpRequest.post(MobizHttpRequest.getHTTPURL(mContext)+"/jsp/tablet/SaveAgedInspectSheetPhoto_Cmple.jsp?port_cd="+master.get(4), ht, files);
					} else {
						Log.d("vtran", "Upload Partial!");
						data = HttpRequest.post(MobizHttpRequest.getHTTPURL(mContext)+"/jsp/tablet/SaveAgedInspectSheetPhoto_Partial.jsp?port_cd="+master.get(4), ht, files);
					}
					Log.i("return data",data.content+":"+mastersId.get(k));
					Log.i("return data",data.content.substring(0, Math.min(3, data.content.length())));
					// A record counts as uploaded only if the reply is longer than three
					// characters and starts with "100". It is then marked SAVE_YN='Y' with today's
					// upload date, and its detail and photo rows are marked too, which makes them
					// purge candidates once past the cutoff. Failed records stay 'N' and are
					// retried on the next sync.
					if (data.content.length() > 3 && data.content.substring(0, 3).equals("100")) {  //"100"
						Log.i("update sql", "start");
						mDB.execSQL("UPDATE "+DBHelper.TBL_AGED_INSP_MASTER+" SET SAVE_YN='Y', UPLOAD_DATE='"+MobizUtils.getTodayYYYYMMDD()+"' WHERE ID='"+mastersId.get(k)+"'");
						mDB.execSQL("UPDATE "+DBHelper.TBL_AGED_INSP_DTL+" SET SAVE_YN='Y' WHERE ID='"+mastersId.get(k)+"'");
						mDB.execSQL("UPDATE "+DBHelper.TBL_AGED_INSP_PHOTO+" SET SAVE_YN='Y' WHERE ID='"+mastersId.get(k)+"'");
						++SuceCnt;
					} else {
						++FailCnt;
					}
					publishProgress("Inspection Data upload..." + String.valueOf(k+1) + "/" + String.valueOf(total));
				}
				// resultMsg is still empty at this point, because every path that set it earlier
				// has already returned. The summary therefore replaces nothing, and it is built
				// only when there were pending records.
				if(total > 0)
				resultMsg = "Not upload work count : " + String.valueOf(total) + "\n " +
							"Upload success count : " + String.valueOf(SuceCnt) + "\n " +
							"Upload    fail count : " + String.valueOf(FailCnt);
				
			} catch(Exception e) {
				Log.e("UPLOAD ERROR", e.getMessage());
			}
			
			// Repeats the aged upload for the battery master, detail and photo tables, using the
			// battery endpoints.
			mastersId = new ArrayList<String>();
			encYn = new ArrayList<String>();
			cursor = mDB.query(DBHelper.TBL_BATTERY_INSP_MASTER, new String[]{"ID", "ENC_YN"}, "SAVE_YN = 'N'", null, null, null, null);
			Log.i("maintenance master count",String.valueOf(cursor.getCount()));
			while(cursor.moveToNext()) {
				mastersId.add(cursor.getString(0));
				encYn.add(cursor.getString(1));
			}
			cursor.close();
			try {
				//Master data
				ArrayList<String> master = null;
				ArrayList<ArrayList<String>> details = null;
				ArrayList<String> detail = null;
				int total =  mastersId.size();
				int SuceCnt = 0;
				int FailCnt = 0;
				String completeYN = "N";
				for(int k = 0 ; k < mastersId.size() ; k++) {
					master = new ArrayList<String>();
					details = new ArrayList<ArrayList<String>>();
					Cursor mcursor = mDB.query(DBHelper.TBL_BATTERY_INSP_MASTER, new String[]{
							"VIN_NO","WORK_DATE","MODEL_ID","COMP_CD","WORK_PORT","DELAER","SHEET_CD","WORK_START_TM","WORK_END_TM","NOTE", "LOGIN_USER","'' AS IP", "REPAIR","MILEAGE","LATITUDE","LONGITUDE","WORK_TYPE","COMPLETE_YN"}
					, "SAVE_YN = 'N' AND ID = '"+mastersId.get(k)+"'", null, null, null, null);
					boolean isEnc = "Y".equals(encYn.get(k));
					mcursor.moveToFirst();
					for(int i = 0 ; i < mcursor.getColumnCount(); ++i) {
						if(mcursor.getColumnName(i).equals("COMPLETE_YN")) {
							completeYN = mcursor.getString(i);
						}
						if(isEnc) {
							try {
								master.add(Base64Util.decode(mcursor.getString(i)));
							} catch(IllegalArgumentException e) {
								Log.e("BASE64 ERROR [MASTER]",mcursor.getString(i));
								master.add(mcursor.getString(i));
							}
						} else {
							master.add(mcursor.getString(i));
						}
						
					}
					mcursor.close();
					//Detail data
					Cursor dcursor = mDB.query(DBHelper.TBL_BATTERY_INSP_DTL, new String[]{
							"VIN","WORK_DATE","ITEM_CODE","COMP_CD","WORK_PORT","MODEL_ID","DELAER","SHEET_CD","SECTION_CODE","CATEGORY","ISSUE","PROBLEM","LOCATION","DEFECT_YN","PREE_TEXT", "LOGIN_USER","'' AS IP"}
					, "ID = '"+mastersId.get(k)+"'  AND SAVE_YN = 'N'", null, null, null, null);
					int detailcnt = dcursor.getCount();
					while(dcursor.moveToNext()) {
						detail = new ArrayList<String>();
						for(int j = 0 ; j < dcursor.getColumnCount(); ++j) {
							if(isEnc) {
								if("DEFECT_YN".equals(dcursor.getColumnName(j))) {
									detail.add(dcursor.getString(j));
								} else {
									try {
										detail.add(Base64Util.decode(dcursor.getString(j)));
									} catch (IllegalArgumentException e) {
										Log.e("BASE64 ERROR [DETAIL]",dcursor.getString(j));
										detail.add(dcursor.getString(j));
									}
								}
							} else {
								detail.add(dcursor.getString(j));
							}
						}
						details.add(detail);
					}
					dcursor.close();			
					Cursor fcursor = mDB.query(DBHelper.TBL_BATTERY_INSP_PHOTO, new String[]{"IMG_PATH AS IMG_URI"}, "ID = '"+mastersId.get(k)+"'", null, null, null, null);
					ArrayList<HashMap<String, String>> tempFiles = new ArrayList<HashMap<String, String>>();
					
					HashMap<String, String> newrow;
					while(fcursor.moveToNext()) {
						newrow = new HashMap<String, String>();
						for(int l = 0 ; l < fcursor.getColumnCount() ; ++l) {
							if(isEnc) {
								try {
									newrow.put(fcursor.getColumnName(l), Base64Util.decode(fcursor.getString(l)));
								} catch(IllegalArgumentException e) {
									Log.e("BASE64 ERROR [PHOTO]",fcursor.getString(l));
									newrow.put(fcursor.getColumnName(l), fcursor.getString(l));
								}
							} else {
								newrow.put(fcursor.getColumnName(l), fcursor.getString(l));
							}
						}
						tempFiles.add(newrow);
					}
					fcursor.close();
					ArrayList<ArrayList<HashMap<String, String>>> fileArray = new ArrayList<ArrayList<HashMap<String, String>>>();
					fileArray.add(tempFiles);
					ArrayList<File> files = MobizUtils.getMakePhotoParams(fileArray);
					Hashtable<String, String> ht = new Hashtable<String, String>();
					String msstring = MobizUtils.getMakeMasterParams(master);
					String dnstring = MobizUtils.getMakeMastersParams(details);
					Log.i("msstring",msstring);
					Log.i("destring",dnstring);
					if (detailcnt == 0) {
						ht.put("ms_string", msstring);
					} else {
						ht.put("ms_string", msstring);
						ht.put("de_cnt", String.valueOf(detailcnt));
						ht.put("de_string", dnstring);
					}
					// The endpoint choice and the "100" success test are the same as in the aged
					// upload.
					HttpData data;
					if(completeYN.equals("Y")) {
						Log.d("vtran", "Upload Battery Complete!");
						data = HttpRequest.post(MobizHttpRequest.getHTTPURL(mContext)+"/jsp/tablet/SaveBatteryInspectSheetPhoto_Cmple.jsp?port_cd="+master.get(4), ht, files);
					} else {
						Log.d("vtran", "Upload Battery Partial!");
						data = HttpRequest.post(MobizHttpRequest.getHTTPURL(mContext)+"/jsp/tablet/SaveBatteryInspectSheetPhoto_Partial.jsp?port_cd="+master.get(4), ht, files);
					}
					Log.i("return data",data.content+":"+mastersId.get(k));
					Log.i("return data",data.content.substring(0, Math.min(3, data.content.length())));
					if(data.content.length() > 3 && data.content.substring(0, 3).equals("100")) {  //"100"
						Log.i("update sql", "start");
						mDB.execSQL("UPDATE "+DBHelper.TBL_BATTERY_INSP_MASTER+" SET SAVE_YN='Y', UPLOAD_DATE='"+MobizUtils.getTodayYYYYMMDD()+"' WHERE ID='"+mastersId.get(k)+"'");
						mDB.execSQL("UPDATE "+DBHelper.TBL_BATTERY_INSP_DTL+" SET SAVE_YN='Y' WHERE ID='"+mastersId.get(k)+"'");
						mDB.execSQL("UPDATE "+DBHelper.TBL_BATTERY_INSP_PHOTO+" SET SAVE_YN='Y' WHERE ID='"+mastersId.get(k)+"'");
						++SuceCnt;
					} else {
						++FailCnt;
					}
					publishProgress("Battery Data upload..." + String.valueOf(k+1) + "/" + String.valueOf(total));
				}
				// Follows the aged summary, if any.
				if(total > 0)
				resultMsg += (resultMsg.equals("") ? "" : "\n") + "Not upload work count : " + String.valueOf(total) + "\n " +
							"Upload success count : " + String.valueOf(SuceCnt) + "\n " +
							"Upload    fail count : " + String.valueOf(FailCnt);
			} catch(Exception e) {
				Log.e("UPLOAD ERROR", e.getMessage());
			}
			// Once the network check and any reference sync have passed, the result is true.
			// Upload failures appear only in the counts inside resultMsg.
			return true;

		} // doInBackground
	}.execute();
	
	}


	@Override
	public void onBackPressed() {
		// The two branches differ only in the message, chosen by whether either master table still
		// has rows with SAVE_YN='N'. In both, the yes button leaves the screen through back().
		if(DBHelper.getTBLcount(DBHelper.TBL_AGED_INSP_MASTER, "SAVE_YN ='N'", mContext) <= 0 &&
		DBHelper.getTBLcount(DBHelper.TBL_BATTERY_INSP_MASTER, "SAVE_YN ='N'", mContext) <= 0) {
			MsgManager.showDialogYesNo(mContext, mContext.getString(R.string.msg_logout_question), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					back();
				}
			} ,null);
		} else {
			MsgManager.showDialogYesNo(mContext, mContext.getString(R.string.msg_logout_exist_data), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					back();
				}
			} ,null);
		}
	}
	
	/**
	 * Calls the superclass back handling directly, skipping the confirmation in onBackPressed. It
	 * is used by the dialogs and by a failed entry sync.
	 */
	public void back() {
		super.onBackPressed();
	}
}
