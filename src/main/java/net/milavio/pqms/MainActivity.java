package net.milavio.pqms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mypidion.BI300SDK.BI300Service;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milavio.common.Base64Util;
import net.milavio.common.DBHelper;
import net.milavio.common.DeviceUtils;
import net.milavio.common.HttpData;
import net.milavio.common.HttpRequest;
import net.milavio.common.MobizHttpRequest;
import net.milavio.common.MobizPrefUtils;
import net.milavio.common.MobizUtils;
import net.milavio.common.MsgManager;
import net.milavio.common.photo;
import net.milavio.pqms.aged.R;
import net.milavio.pqms.maintday.MaintDay;
import net.milavio.pqms.maintday.MaintDayAdapter;
import net.milavio.pqms.popdlg.GridAdapter;
import net.milavio.pqms.popdlg.SelectModelDialog;

public class MainActivity extends Activity implements View.OnClickListener, InspactionAdapter.onSelectedChildNumber, SelectModelDialog.onSelectModel, DialogInterface.OnClickListener, LocationListener
{
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	
	private static final int gpsMinTime = -1; 
	private static final int gpsMinDistance = -1;
	
	boolean isDrawCheckSheet = false;
	EditText etVinNo;
	EditText etInspectionDate;
	EditText etModelName;
	EditText etMileage;
	EditText etNote;
	
	LinearLayout fieldMileage;
	
	TextView tvAgedDay;
	
	CheckBox cbRepair;
	
	Button btnSave;
	Button btnSaveComplete;
	Button btnInit;
	Button btnLogout;
	String strModeltext="";
	
	ExpandableListView lv;
	
	ArrayList<ArrayList<ChildDTO>> childList;
	ArrayList<GroupDTO> groups;
	InspactionAdapter adapter;
	Context mContext;
	
	int selectedGroupnum=-1;
	int selectedChildnum=-1;
	String mYear = "";
	private static String WORK_TYPE = "";
	
	String mModelId = "";
	String mBodyNo = "";
	String mCompCD = "";
	String mSheetCD = "";
	
	long startWork = 0;
	long endWork = 0;
	
	MobizPrefUtils prefs;
	
	private BluetoothAdapter mBtAdapter;
	public BI300Service mBI300Service = null;
	
	public boolean isCS3070Scanner = false;
	public boolean isCheckSaveSheetCalled = false;
	
	private GridAdapter modelAdapter = null;
	private AlertDialog.Builder builder = null; 
	private String vinModel = "";
	private String searchText="";
	private boolean isModelSearch = false;
	private boolean isSupervisorInpector = false;
	
	private boolean isGalaxyTab = false;
	private boolean isBP30 = false;

	String serverTime = "";
	
	SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMdd");
	SimpleDateFormat dateFmtHHMM = new SimpleDateFormat("yyyyMMddHHmm");
	SimpleDateFormat dateFmtFull = new SimpleDateFormat("yyyyMMddHHmmss");
	
	HashMap<String, String> itemCdHM_Partial = new HashMap<String, String>(); //partially saved data, keyed by index
	HashMap<String, String> itemCatHM_Partial = new HashMap<String, String>();
	HashMap<String, String> itemFilesHM_Partial = new HashMap<String, String>();
	HashMap<String, String> itemIssueHM_Partial = new HashMap<String, String>();
	HashMap<String, String> itemDefectHM_Partial = new HashMap<String, String>();
	HashMap<String, String> itemLocHM_Partial = new HashMap<String, String>();
	HashMap<String, String> itemKeyHM_Partial = new HashMap<String, String>();
	HashMap<String, String> itemCatCdHM_Partial = new HashMap<String, String>(); 
	HashMap<String, String> itemIssueCdHM_Partial = new HashMap<String, String>(); //code based data
	HashMap<String, String> itemDefectCdHM_Partial = new HashMap<String, String>();
	HashMap<String, String> itemLocCdHM_Partial = new HashMap<String, String>();
	
	boolean isCompleteSubmitted = false;
	
	private LocationManager mLocationManager;
	private Location mLocation;
	private Handler mHandler = null;
	
	private String mPioYn="";
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		

		WORK_TYPE = getIntent().getStringExtra("Type");
		Log.e("GSSHIN", "[Work Type] : " + WORK_TYPE);
		
		String sDevice = DeviceUtils.getDeviceInfo(DeviceUtils.DEVICE_MODEL);
		Log.e("GSSHIN", sDevice);
		
		if(sDevice.equals("GT-P3113"))
		{
			isGalaxyTab = true;
		}else if(sDevice.equals("SM-T210R"))
		{
			isGalaxyTab = true;
		}else if(sDevice.equals("BP30") || sDevice.equals("XT2") || sDevice.equals("XT30") || sDevice.equals("TC57") || sDevice.equals("TC26") || sDevice.equals("TC27") || sDevice.equals("PM80") || sDevice.equals("CipherLab RS30"))
		{
			isBP30 = true;
		}
		
		if(isGalaxyTab){
			setContentView(R.layout.activity_main);
		} else {
			setContentView(R.layout.activity_main_other);
		}
		
		Log.i("onCreate", "" + mModelId);
		
		Object retain = getLastNonConfigurationInstance();
		
		mContext = this;
		prefs = new MobizPrefUtils(mContext);
		
		lv = findViewById(R.id.expandableListView1);

		etVinNo = findViewById(R.id.etVinNo);
		etInspectionDate = findViewById(R.id.etInspectionDate);
		etInspectionDate.setText(MobizUtils.getToday());
		
		etModelName = findViewById(R.id.etModelName);
		etNote = findViewById(R.id.etNote);
		((EditText)findViewById(R.id.etInspector)).setText(prefs.getString("USER_NM", ""));
		
		tvAgedDay = findViewById(R.id.tvAgedDay);
		
		cbRepair = findViewById(R.id.cbRepair);
		etMileage = findViewById(R.id.etMileage);
				
		fieldMileage = findViewById(R.id.linear_mileage);
		fieldMileage.setVisibility(View.INVISIBLE);
		
		etVinNo.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (event == null) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        
                        checkSaveSheet(etVinNo.getText().toString().toUpperCase(Locale.US));
					}
				} else {
					if (event.getAction() != KeyEvent.ACTION_DOWN) {
						return false;
					}
					
					String vinNo = "";
					
					try{
						vinNo = etVinNo.getText().toString().toUpperCase(Locale.US).trim();
					}catch(Exception e){}
				
					if( (vinNo.length()==17) && ( KeyEvent.KEYCODE_ENTER == event.getKeyCode())){
						Log.i("-- ISYI --", "vin input ["+vinNo+"]");
						
					    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
						
						// guard against re-entry while the sheet check is running
						if(!isCheckSaveSheetCalled){
							isCheckSaveSheetCalled = true;
	                        checkSaveSheet(vinNo);
	                        isCheckSaveSheetCalled = false;
						}
					}
				}
				return true;
			}
		});
		
		btnSave = findViewById(R.id.btnSave);
		btnSaveComplete = findViewById(R.id.btnSaveComplete);
		btnInit = findViewById(R.id.btnInit);
		btnLogout = findViewById(R.id.btnLogout);
		
		btnSave.setOnClickListener(this);
		btnSaveComplete.setOnClickListener(this);
		btnInit.setOnClickListener(this);
		btnLogout.setOnClickListener(this);

		// restore state retained across a configuration change
		if(retain!=null){
			
			Log.i("onCreate", "log1");
			@SuppressWarnings("unchecked")
			HashMap<String, Object> persistentMap = (HashMap<String, Object>)retain;
			Log.i("onCreate", "log2");
			
			isDrawCheckSheet = (Boolean)persistentMap.get("isDrawCheckSheet");
			if(isDrawCheckSheet){
				
				
				Log.i("onCreate", "log2.1");
				
				childList = (ArrayList<ArrayList<ChildDTO>>)persistentMap.get("childList");
				groups = (ArrayList<GroupDTO>)persistentMap.get("groups");
				adapter = (InspactionAdapter)persistentMap.get("adapter");
				adapter.setOnSelectedChildNumber(this);
				lv.setAdapter(adapter);
				
				lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent, View v,
							int groupPosition, long id) {
						return true;
					}
				});
				
				if(adapter.seletedTbx!=null)
				{
					adapter.seletedTbx.performClick();
				}
			}
			
			Log.i("onCreate", "log3");
			
			// 데이터 관련 복구
			mModelId = (String)persistentMap.get("mModelId");
			mBodyNo = (String)persistentMap.get("mBodyNo");
			
			startWork = (Long)persistentMap.get("startWork");
			endWork = (Long)persistentMap.get("endWork");
			
			mCompCD = (String)persistentMap.get("mCompCD");
			mSheetCD = (String)persistentMap.get("mSheetCD");
			
			Log.d("COMP_CD", "COMP_CD : " + mCompCD);
			
			mBI300Service = (BI300Service)persistentMap.get("mBI300Service");
			
			selectedGroupnum = (Integer)persistentMap.get("selectedGroupnum");
			selectedChildnum = (Integer)persistentMap.get("selectedChildnum");
			
			Log.i("onCreate", "log2");
			modelAdapter = (GridAdapter)persistentMap.get("modelAdapter");
			vinModel = (String)persistentMap.get("vinModel");
			searchText = (String)persistentMap.get("searchText");
			isModelSearch = (Boolean)persistentMap.get("isModelSearch");
			
			if(mCompCD.equals(Base64Util.encode("KMA")))
				fieldMileage.setVisibility(View.VISIBLE);
			
			if(isModelSearch)
				showModelDialog();
			
			if(!isBP30){
				Log.d("vtran", "NOT BP30 - obj" );
				mBtAdapter = (BluetoothAdapter)persistentMap.get("mBtAdapter");
				connectBluetooth();
			}
		}else{
			
			/*
			 * DB 생성(없으면)
			 */
			DBHelper mDBHelper = new DBHelper(mContext);
			SQLiteDatabase mDB = mDBHelper.getWritableDatabase();
			if(mDB!=null)
			{
				Log.d("GSSHIN", "SQL DB NOT NULL");
				
				/*
				 * 그룹명 앞에 (+)(-) 버튼 삭제 
				 */
				lv.setGroupIndicator(null);
				
				
				if(!isBP30){
					Log.d("vtran", "NOT BP30 - not obj" );
					mBtAdapter = BluetoothAdapter.getDefaultAdapter();
					if(mBtAdapter == null)
					{
						MsgManager.showDialog(mContext, mContext.getString(R.string.msg_error_available_bluetooth), null);
					}
					else
					{
						if(!mBtAdapter.isEnabled())
						{
							Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
							Log.i("GSSHIN", "Bluetooth is off");
						}
						else
						{
							connectBluetooth();
						}
					}
				}
			}
			else
			{
				Log.d("GSSHIN", "SQL DB NULL");
			}
		}
	}
	private static final int REQUEST_ENABLE_BT = 2;
	
	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		HashMap<String, Object> persistentMap = new HashMap<String, Object>();
		persistentMap.put("childList", childList);
		persistentMap.put("groups", groups);
		persistentMap.put("adapter", adapter);
		persistentMap.put("isDrawCheckSheet", isDrawCheckSheet);
		Log.d("COMP_CD", "COMP_CD : " + mCompCD);
		persistentMap.put("mModelId", mModelId);
		persistentMap.put("mBodyNo", mBodyNo);
		persistentMap.put("mCompCD", mCompCD);
		persistentMap.put("mSheetCD", mSheetCD);
		
		persistentMap.put("startWork", startWork);
		persistentMap.put("endWork", endWork);
		persistentMap.put("mBtAdapter", mBtAdapter);
		persistentMap.put("mBI300Service", mBI300Service);
		persistentMap.put("selectedGroupnum", selectedGroupnum);
		persistentMap.put("selectedChildnum", selectedChildnum);
		persistentMap.put("modelAdapter", modelAdapter);
		persistentMap.put("searchText", searchText);
		persistentMap.put("vinModel", vinModel);
		persistentMap.put("isModelSearch", isModelSearch);
		
		return persistentMap;
	}
	
	private void initCheckSheet()
	{
		if(adapter != null)
		{
			Log.i("BUTTON", "adapter is not null");
			adapter.reFresh();
			isDrawCheckSheet = false;
		}
		cbRepair.setChecked(false);
		fieldMileage.setVisibility(View.INVISIBLE);
		
		tvAgedDay.setText("");
		
		try{
			InputMethodManager view = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			view.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
		}catch(NullPointerException e){
			
		}
	}
	
	private void deleteAllphoto() {
		
		int groupSize = groups.size();
		
		ArrayList<ArrayList<ChildDTO>> allList = adapter.getAllList();
		
		for(int i=0; i<groupSize; i++){
			int childSize = allList.get(i).size();
			ArrayList<ChildDTO> childList = allList.get(i);
			
			for(int j=0; j < childSize; j++){
				
				ChildDTO chl = childList.get(j);
				
					int photoCount = chl.getPhotoCount();
						
					if(photoCount > 0) {
						
						ArrayList<photo> mDefectPhotoList = chl.getDefectPhotoList();
						
						for(int ii = 0; ii < mDefectPhotoList.size(); ii++)
						{
							String strFilePath = mDefectPhotoList.get(ii).photoUri;
							File ft = new File(strFilePath);
							
							if(ft.exists())
							{
								Log.i("WJKIM", "file delete");
								ft.delete();
							}
						}
					}
			}
		}
	
	}
	/** Runs a server call on a worker thread, as Android requires, and waits for it. */
	private static void runAndWait(Runnable call) throws InterruptedException {
		Thread worker = new Thread(call);
		worker.start();
		worker.join();
	}

	private void createCheckSheet(final String strMainDay)
	{
		try {
			Log.i("createCheckSheet", mModelId);
			
			runAndWait(new Runnable() { public void run() {
			checkCompleteSubmitted(etVinNo.getText().toString().toUpperCase(Locale.US), strMainDay );
			}});
			
			if(!isCompleteSubmitted){
				mSheetCD = DBHelper.getMaintenanceSheet(mContext, mModelId,strMainDay, Base64Util.decode(mCompCD),WORK_TYPE);
				if(mSheetCD!=null && mSheetCD.length()>0)
				{
					groups = DBHelper.getSheetGroup(mSheetCD,mContext,mPioYn,WORK_TYPE);
					childList = DBHelper.getSheetChild(mSheetCD, groups, mContext,mPioYn,WORK_TYPE);
					childList.get(groups.size()-1).add(new ChildDTO(0, "", strModeltext, "", 0, 0, true, true, true));
					
					Log.i("createCheckSheet", "group count : " + String.valueOf(groups.size()));
					Log.i("createCheckSheet", "child count : " + String.valueOf(childList.size()));
					
					runAndWait(new Runnable() { public void run() {
					getPartialData(etVinNo.getText().toString().toUpperCase(Locale.US), strMainDay);
					}});
					
					Log.i("vtran", "itemCdHM_Partial: " + itemCdHM_Partial.size() + " -itemCatHM_Partial: " + itemCatHM_Partial.size() + " -itemFilesHM_Partial: " + itemFilesHM_Partial.size());
					
					adapter = new InspactionAdapter(mContext, this, groups, childList, isGalaxyTab, 
							itemCdHM_Partial, itemCatHM_Partial, itemFilesHM_Partial,
							 itemIssueHM_Partial, itemDefectHM_Partial, itemLocHM_Partial, 
							 itemKeyHM_Partial, itemCatCdHM_Partial, itemIssueCdHM_Partial, 
							 itemDefectCdHM_Partial, itemLocCdHM_Partial, serverTime);
					
					adapter.setOnSelectedChildNumber(this);
					lv.setAdapter(adapter);
					
					int iGroupCount = groups.size();
					for (int i=0; i < iGroupCount; i++) {
					    lv.expandGroup(i);
					}
					
					lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
						@Override
						public boolean onGroupClick(ExpandableListView parent, View v,
								int groupPosition, long id) {
							
							return true;
						}
					});
					
					if(mCompCD.equals(Base64Util.encode("KMA")))
						fieldMileage.setVisibility(View.VISIBLE);
					
					isDrawCheckSheet = true;
					
					startWork = System.currentTimeMillis();
				}
			}else
			{
				MsgManager.showDialog(mContext, mContext.getString(R.string.msg_complete_exist), null);
			}
		} catch (Exception e) {
			
			Log.d("GSSHIN", "[createCheckSheet] : " + e.getMessage());
		}
		
	}
	
	@SuppressLint("SimpleDateFormat")
	private void makeUpLoadData(final boolean pSaveComplete) {
		
		int iCheckCnt = 0;
		
		String vinNo = etVinNo.getText().toString();
		String note = etNote.getText().toString();
		
		String workDate = MobizUtils.getTodayYYYYMMDD();
		String workPort = prefs.getString("WORK_PORT", "HU");
		String userID = prefs.getString("USER_CD", "");

		final ArrayList<String> saveMasterArray = new ArrayList<String>();
		final ArrayList<ArrayList<String>> saveDetailArray = new ArrayList<ArrayList<String>>();
		final ArrayList<ArrayList<HashMap<String, String>>> savePhotoArray = new ArrayList<ArrayList<HashMap<String, String>>>();
		
		ArrayList<ArrayList<ChildDTO>> allList = adapter.getAllList();
		final HashMap<String, String> itemCheckedHM = adapter.getItemChecked();
		
		int groupSize = groups.size();
		
		for(int i=0; i<groupSize; i++){
			int childSize = allList.get(i).size();
			ArrayList<ChildDTO> childList = allList.get(i);
			String inspName = groups.get(i).getName();
			
			for(int j=0; j < childSize; j++){
				
				ChildDTO chl = childList.get(j);
				if(chl.isCheckboxSelected() || chl.isFold()) {
					Log.d("GSSHIN", inspName + "] (" + String.valueOf(j) + ")  Checked Item");
					
					String categoryID = chl.getCategoryID();
					String issueID = chl.getIssueID();
					String problemID = chl.getProblemID();
					String locationID = chl.getLocationID();
					String strDefectYN = "";
					
					if(categoryID.equals("") && issueID.equals("") && problemID.equals("") && locationID.equals("")) {
						strDefectYN = "N";
					} else {
						strDefectYN = "Y";
					}
					
					int viewType = chl.getDefectType();
					if(viewType == 2 || viewType == 4){
						
						if(chl.getPhotoYN() && chl.getReqYN() && chl.getPhotoCount()<1 && pSaveComplete){
							
							boolean isPartialPix = false;
							
							if(itemFilesHM_Partial.get(chl.getItemCode())!=null && !itemFilesHM_Partial.get(chl.getItemCode()).equals(""))
								isPartialPix = true;
							
							if(!isPartialPix){
								MsgManager.showDialog(mContext, mContext.getString(R.string.msg_photo_check), null);
								
								adapter.focusItem(i, j);
								lv.setSelectedChild(i, j, true);
								
								return;
							}
						}
						if(chl.isCheckboxSelected()){
							// checked with only some of the defect codes set
							if ( ( (categoryID==null || !(categoryID.length()>0))
									|| (issueID==null || !(issueID.length()>0))
									|| (problemID==null || !(problemID.length()>0))
									|| (locationID==null || !(locationID.length()>0)) )
								&& ( (categoryID!=null && categoryID.length()>0)
									|| (issueID!=null && issueID.length()>0)
									|| (problemID!=null && problemID.length()>0)
									|| (locationID!=null && locationID.length()>0) ) ) {
								MsgManager.showDialog(mContext, mContext.getString(R.string.msg_expand_defect_all_check), null);
								
								adapter.focusItem(i, j);
								lv.setSelectedChild(i, j, true);
								
								return;
							}
						}
					}
					
					if(viewType == 3 && chl.getReqYN() && chl.getNote().equals("")){
						
						MsgManager.showDialog(mContext, mContext.getString(R.string.msg_free_text_check), null);
						
						adapter.focusItem(i, j);
						lv.setSelectedChild(i, j, true);
						
						return;
					}
					
					if(viewType == 1 && chl.getPhotoYN() && chl.getReqYN() && chl.getPhotoCount()<1 && pSaveComplete){
						
						MsgManager.showDialog(mContext, mContext.getString(R.string.msg_photo_check), null);
						
						adapter.focusItem(i, j);
						lv.setSelectedChild(i, j, true);
						
						return;
					}
					
					if(!serverTime.isEmpty()){
	
						try{
							
							
							if(!dateFmtHHMM.format(new Date(startWork)).equals( dateFmtHHMM.format(dateFmtFull.parse(serverTime)) )){
								workDate = dateFmt.format(dateFmtFull.parse(serverTime));
							}
						}catch(Exception e){
	                    }
					}
					
					Log.d("GSSHIN", "==== INSERT DATA CREATE ====");
					
					if(chl.isCheckboxSelected()){
						ArrayList<String> detailrow = new ArrayList<String>();
						detailrow.add(vinNo);
   		                detailrow.add(workDate);
   		                detailrow.add(chl.getItemCode());
   		                detailrow.add(Base64Util.decode(mCompCD));
   		                detailrow.add(workPort);
   		                detailrow.add(mModelId);
   		                detailrow.add("R");
   		                detailrow.add(Base64Util.decode(mSheetCD));
   		                detailrow.add(Base64Util.decode(groups.get(i).getId()));
   		                detailrow.add(categoryID);
   		                detailrow.add(issueID);
   		                detailrow.add(problemID);
   		                detailrow.add(locationID);
   		                detailrow.add(strDefectYN);
   		                detailrow.add(chl.getNote().replaceAll("\u25CF", ""));
   		                detailrow.add(userID);
   		                detailrow.add("");
   		                
   		                saveDetailArray.add(detailrow);
						
		   		        ArrayList<HashMap<String, String>> tempPhotoArray = new ArrayList<HashMap<String, String>>();
		   		        
		   		        for(int k = 0; k < chl.getPhotoCount(); k++){
		   		        	
		   		        	HashMap<String, String> newrow = new HashMap<String, String>();
		   		        	
		   		        	newrow.put("GROUP_ID", Base64Util.decode(groups.get(i).getId()));
		   		        	newrow.put("ITEM_ID", chl.getItemCode());
		   		        	newrow.put("IMG_URI", chl.getDefectPhotoList().get(k).photoUri);
		   		        	
		   		        	Log.d("vtran", "tablet file: grupId " + Base64Util.decode(groups.get(i).getId()) + " -- itemcd: " +  chl.getItemCode() + " --pix " +  chl.getDefectPhotoList().get(k).photoUri);
		   		        	
		   		        	tempPhotoArray.add(newrow);
		   		        }
		   		        
		   		        savePhotoArray.add(tempPhotoArray);
		   		        
		   		        Log.d("GSSHIN", "[PHOTO ARRAY COUNT] : " + String.valueOf(chl.getPhotoCount()));
		   		        Log.d("GSSHIN", "[SAVE PHOTO COUNT] : " + String.valueOf(savePhotoArray.size()));

		   		        if(strDefectYN.equals("Y")) {
		   		        	iCheckCnt++;
		   		        }
		
		   		        Log.d("WJKIM", "[Count of Defect] : " + String.valueOf(iCheckCnt));
					}
				}
			}
		}
		
		final String issueCount = String.valueOf(iCheckCnt);
		final int problemCnt = iCheckCnt;
		
		endWork = System.currentTimeMillis();
		Log.d("vtran", "local startWork: " + startWork + " -- endWork: " + endWork);
		
		// shift the work times onto the server clock when it differs from the device clock
		if(!serverTime.isEmpty()){

			String tWorkDate = workDate;
			long tStartWork = startWork;
			long tEndWork = endWork;
			
			try{
				
				if(!dateFmtHHMM.format(new Date(startWork)).equals( dateFmtHHMM.format(dateFmtFull.parse(serverTime)) ) ){
					workDate = dateFmt.format(dateFmtFull.parse(serverTime));
					
					startWork = dateFmtFull.parse(serverTime).getTime();
					
					endWork =  startWork + ( tEndWork - tStartWork) ; //keep the measured duration
				
					Log.d("vtran", "assign NEW startWork: " + startWork + " -- endWork: " + endWork);
					
					serverTime = "";
					
					if(endWork < startWork){
						Log.d("vtran", "endWork<startWork");
						
						workDate = tWorkDate;
						startWork = tStartWork;
						endWork = tEndWork;
					}
				}
				
			}catch(Exception e){
				workDate = tWorkDate;
				startWork = tStartWork;
				endWork = tEndWork;
				
				serverTime = "";
            }
		}
		
		
		String workStartTime = dateFmtFull.format(new Date(startWork));
		String workEndTime = dateFmtFull.format(new Date(endWork));
		
		saveMasterArray.add(vinNo);
   		saveMasterArray.add(workDate);
   		saveMasterArray.add(mModelId);
   		saveMasterArray.add(Base64Util.decode(mCompCD));
   		saveMasterArray.add(workPort);
   		saveMasterArray.add("R");
   		saveMasterArray.add(Base64Util.decode(mSheetCD));
   		saveMasterArray.add(workStartTime);
   		saveMasterArray.add(workEndTime);
   		saveMasterArray.add(note.replaceAll("\u25CF", ""));
   		saveMasterArray.add(userID);
   		saveMasterArray.add("");
   		
   		saveMasterArray.add((cbRepair.isChecked()? "Y" : "N"));
   		saveMasterArray.add(etMileage.getText().toString());
   		saveMasterArray.add(tvAgedDay.getText().toString());
   		saveMasterArray.add("");
   		saveMasterArray.add("");
   		
   		saveMasterArray.add(WORK_TYPE);
		
		for(int i=0; i<saveMasterArray.size(); i++){
			Log.i("saveMasterArray [" + String.valueOf(i) + "]", " " + saveMasterArray.get(i));
		}
		
		int diff = (int)(endWork - startWork) / 1000;
		int hou = 0;
		int min = diff / 60;
		int sec = diff % 60;
		if(min>=60){
			hou = min/60;
			min = min%60;
		}
		
		final String workTime = String.format("%d:%02d:%02d", hou, min, sec);
		
		//제출 처리
		if(!pSaveComplete){
			
			MsgManager.showDialogYesNo(mContext, mContext.getString(R.string.msg_save_partial),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which){
							saveInspectionSheet(saveMasterArray                   
									,saveDetailArray
									,savePhotoArray
									,problemCnt,workTime,pSaveComplete,itemCheckedHM);
						}
					}, null);
		}else{
			MsgManager.showDialogYesNo(mContext, String.format(mContext.getString(R.string.msg_save_complete), issueCount),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which){
							saveInspectionSheet(saveMasterArray
									,saveDetailArray
									,savePhotoArray
									,problemCnt,workTime,pSaveComplete,itemCheckedHM);
						}
					}, null);
		}
	}
	
	private boolean checkAllItemsComplete(){
		ArrayList<ArrayList<ChildDTO>> allList = adapter.getAllList();
		int groupSize = groups.size();
		boolean checkState = true;
		for(int i=0; i<groupSize; i++){
			int childSize = allList.get(i).size();
			ArrayList<ChildDTO> childList = allList.get(i);
			for(int j=0; j < childSize; j++){
				
				ChildDTO chl = childList.get(j);
				if(!chl.isCheckboxSelected() && !chl.getItemCode().equals("")){ //not selected and item code is not empty
					Log.d("vtran", "itemcode is not checkboxed! " + chl.getItemCode() + " --folder: " + chl.isFold() + " --cktest: " + chl.getCheckText() + " --viewtype: " + chl.getViewType());
					checkState  = false;
					break;
				}
			}
			if(!checkState){
				break;
			}
		}
		return checkState;
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		
		case R.id.btnSaveComplete:
			if(!isDrawCheckSheet){
				MsgManager.showDialog(mContext, mContext.getString(R.string.msg_not_found_checksheet), null);
			} else {
				if(!checkAllItemsComplete()){
					MsgManager.showDialog(mContext, mContext.getString(R.string.msg_save_not_complete), null);
				}else{
					makeUpLoadData(true);
					etVinNo.requestFocus();
				}
			}
			break;
			
		case R.id.btnSave:
			if(!isDrawCheckSheet){
				MsgManager.showDialog(mContext, mContext.getString(R.string.msg_not_found_checksheet), null);
			} else {
				if(checkAllItemsComplete()){
					MsgManager.showDialog(mContext, mContext.getString(R.string.msg_save_btn_complete), null);
				} else{
					if(!adapter.getIsComplete()){
						makeUpLoadData(false);
						etVinNo.requestFocus();
					}
				}
			}
			break;
		case R.id.btnInit:
			if(isDrawCheckSheet)
			{
				MsgManager.showDialogYesNo(mContext, mContext.getString(R.string.msg_init_inspection), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						deleteAllphoto();
						
						initInputField();
						initCheckSheet();
						etVinNo.requestFocus();
					}
				}, null);
			} else{
				initInputField();
				etVinNo.requestFocus();
			}
			break;
			
		case R.id.btnLogout:
			if(isDrawCheckSheet){
				MsgManager.showDialogYesNo(mContext, mContext.getString(R.string.msg_exit_inspection), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						goMenu();
					}
				}, null);
			}else{
				goMenu();
			}
			
			break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("GSSHIN", "========= onActivityResult [STR] =========");
		if(!isBP30 && requestCode == REQUEST_ENABLE_BT)
		{
			if(resultCode == Activity.RESULT_OK){
				Log.i("onActivityResult", "connect bluetooth");
				mBtAdapter = BluetoothAdapter.getDefaultAdapter();
				connectBluetooth();
			}
			else {
				MsgManager.showDialog(mContext, mContext.getString(R.string.msg_error_connect_bluetooth), null);
			}
		}else{
			if(resultCode == Activity.RESULT_OK)
			{	
				try {
					Bitmap bp = null;
					
					if(adapter.getmPicFilePath().isEmpty()){
						
						Log.i("vtran", "get Bitmap --0- ");
			            bp =  (Bitmap) data.getExtras().get("data");
			            Log.i("vtran", "get Bitmap --1- ");
			            
			        } else {
			        	
			        	Log.i("vtran", "get Bitmap --2- ");
			            
			        	bp = getBitmap(); 
			            Log.i("vtran", "get Bitmap --2-2 ");
			        }        
					
					ChildDTO mChild = adapter.getChild(selectedGroupnum, selectedChildnum);
					
					File imgFile = new  File(uriToPath(data, bp));
					
			        if(imgFile.exists()){
			        	
			        	String mFileName;
			        	String fileName;
			        	
			            ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
			            
			            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			            
			            switch (orientation) {
			            default:
			            	
			            	mFileName = imgFile.getPath().substring(0, imgFile.getPath().indexOf(imgFile.getName()));
			            	fileName = mFileName + etVinNo.getText().toString() + "_" + mChild.getItemCode() + "_" + imgFile.getName();
			                
			            	imgFile.renameTo(new File(fileName));
							
							Log.i("FILE PATH", fileName);
							mChild.addDefectPhotoList(new photo(fileName, bp)); //filepath and photo
							adapter.focusItem(-1, -1);
							break;
			            }				            
			        }
			        
			        Log.i("GSSHIN", String.valueOf(mChild.getDefectPhotoList().size()));
					
				}catch(Exception e) {
					
					Log.e("WJKIM", e.getMessage());
				}
			}
		
			Log.i("GSSHIN", "========= onActivityResult [END] =========");
		}
	}
	
	 @SuppressWarnings("deprecation")
	private String uriToPath(Intent data, Bitmap bp)
	 {		 
		 String returnPicPath = "";

			try {
				Cursor c = getContentResolver().query(data.getData(), null, null, null, null);
				c.moveToNext();
				String path = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
				Uri uri = Uri.fromFile(new File(path));
				c.close();
				returnPicPath = uri.getPath();
			} catch (Exception e){
				// fall back to the path the camera wrote to
				try{
				
					Log.i("vtran", "v7 --0- adapterpix: "+adapter.getmPicFilePath());
					File f = new File(adapter.getmPicFilePath());
					Log.i("vtran", "v7 --1- ");
					returnPicPath = f.getAbsolutePath();
					Log.i("vtran", "v7 --2- ");
				}catch(Exception e2){
					Log.i("vtran", "Error v7: " + e2.getMessage());
				}
				Log.i("vtran", "v8 -- " + returnPicPath);
			}

		return returnPicPath;
	 }
	
	private Bitmap getBitmap(){
  	  
	    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    bmOptions.inJustDecodeBounds = false;
	    
	    bmOptions.inSampleSize = 1;
	    bmOptions.inPurgeable = true;
	    
	    return BitmapFactory.decodeFile(adapter.getmPicFilePath(), bmOptions);
	}
	
	
	private void connectBluetooth()
	{
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		
		mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch(msg.what)
                {	
                case MESSAGE_STATE_CHANGE:
                	break;
                case MESSAGE_READ:
                	{
	                	byte[] readBuf = (byte[])msg.obj;
	                	String readMessage = "";
	                	
						try {
							readMessage = new String(readBuf, 0, msg.arg1, "UTF-8").replaceAll("\u0000", "");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
	                	readMessage = readMessage.substring(0, readMessage.length() - 1); 
						
	                	if(prefs.getBoolean("BARCODE_KEYSTROKE", true))
	                	{
	                		switch (getWindow().getCurrentFocus().getId())
	                		{
	                			case R.id.etVinNo:
	                				checkSaveSheet(readMessage);
	                				break;
	                			case R.id.etNote: 
	                				((EditText)getWindow().getCurrentFocus()).setText(readMessage);
	                				break;
	                		}
	                	}
	                	else
	                	{
	                		checkSaveSheet(readMessage);
	                	}
	                	InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	                	inputManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
	            	}
	            break;
	            case MESSAGE_WRITE:
	                break;
	            case MESSAGE_DEVICE_NAME:
	                break;
	            case MESSAGE_TOAST:
	                break;
	            }
            }        	
        };
		
		if(pairedDevices.size()>0)
		{
			boolean bScaner = false;
			for(BluetoothDevice bluetoothDevice : pairedDevices)
        	{
				Log.i("BluetoothDevice", bluetoothDevice.getName() + ":" + bluetoothDevice.getAddress());
            	String strDeviceName = bluetoothDevice.getName();
                String strDeviceAddrs = bluetoothDevice.getAddress();

                if (strDeviceName.matches(".*BI-300.*"))
                {
                	bScaner = true;
                	isCS3070Scanner = false;
                	if(mBI300Service == null)
                	{
                		mBI300Service = new BI300Service(this, mHandler);
                		BluetoothDevice btDevice = mBtAdapter.getRemoteDevice(strDeviceAddrs);
                		mBI300Service.connect(btDevice);
                	}
                	else
                	{
                		mBI300Service.SetHandler(mHandler);
                	}
                }
                else if(strDeviceName.matches(".*CS3070.*"))
                {
                	bScaner = true;
                	isCS3070Scanner = true;
                }
        	}
			
			if(!bScaner)
			{
				MsgManager.showDialogYesNo(mContext, "Scanner is not paired. Go to bluetooth setting page?", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						goMenu();
						Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
						startActivity(intent);
					}
				}, null);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		if(isFinishing())
		{		
			if(mBI300Service != null)
			{
				mBI300Service.biSetScanDataLengthDefault();
				mBI300Service.stop();
				mBI300Service = null;
			}
		}
		
		super.onDestroy();
	}
	
	private void getModelInfomation(String strVinNo)
	{
		Log.i("getModelInfomation", "START");
		Log.i("vtran", "VIN1: " + strVinNo);
		initCheckSheet();
			if(strVinNo.length()<4){
				MsgManager.showDialog(mContext, "Not available barcode",null);	
			} else{
				Log.i("getModelInfomation", strVinNo.substring(0, 4));
				ArrayList<HashMap<String,String>> list = DBHelper.getMaintenanceVinModelList(strVinNo.substring(0, 4),"",mContext,WORK_TYPE);
				if(list.size() == 1)
				{
					HashMap<String,String> selectedMap = list.get(0);
					setModelInfo(selectedMap);
				}
				else
				{
					if(list.size() == 0)
					{
						modelAdapter = new GridAdapter(DBHelper.getMaintenanceVinModelList("","",mContext,WORK_TYPE), mContext);
						vinModel="";
					}
					else
					{
						modelAdapter = new GridAdapter(list,mContext);
						vinModel = strVinNo.substring(0, 4);
					}
					
					showModelDialog();
					isModelSearch = true;
				}
				
				etVinNo.setText(strVinNo);
			}
	}
	
	
	private void checkSaveSheet(String strVinNo) {
		if(strVinNo.length() != 17) {

			MsgManager.showDialog(mContext, "Not available barcode",null);	
			
		} else if  (strVinNo != null && strVinNo.contains("/")) {
			
			MsgManager.showDialog(mContext, mContext.getString(R.string.msg_invalid_vin), null);
			
		} else if (isDrawCheckSheet) {

			Log.i("-- ISYI --", "calling modelInfoFromNet vin ["+strVinNo+"]");
			MsgManager.showDialogYesNo(mContext, mContext.getString(R.string.msg_change_inspection), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getModelInfomationFromNet(strVinNo);
				}
			}, null);
			
			
		}else{
			getModelInfomationFromNet(strVinNo);
		}
	}
	
	private void getModelInfomationFromNet(final String strVinNo)
	{
		initInputField();
		
		if(strVinNo!=null){
			etVinNo.setText(strVinNo.toUpperCase(Locale.US));
			
			if(MobizHttpRequest.IsConnection(mContext)){
				
				new AsyncTask<Void, String, Boolean>(){
					ProgressDialog dlg = null;
					HashMap<String,String> target = null;
					
					@Override
					protected void onProgressUpdate(String... values) {
						dlg.setMessage(values[0]);
					}
					
					@Override
					protected void onPreExecute() {
						dlg = ProgressDialog.show(mContext, "", "Data Search...", true, false);
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						dlg.dismiss();
						if(result){
							setModelInfo(target);
							etVinNo.requestFocus();
						}
						else
						{
							getModelInfomation(strVinNo.toUpperCase(Locale.US));
						}
					}

					@Override
					protected Boolean doInBackground(Void... params)
					{
						String strResponse = "";
						
						String[] strData = null;
						
						serverTime = "";
						
						String[] dataCol = null;
						
	                    if(MobizHttpRequest.IsConnection(mContext)){
	                    	
	                    	strResponse = MobizHttpRequest.GetHttpPostResponse("/jsp/tablet/ServerTime.jsp", new String[]{"up_string," + prefs.getString("WORK_PORT", "HU")}, mContext, 10000);
	                    		
	                		Log.i("vtran","[RESPONSE] : Server Time: " + strResponse + " -- port: " + prefs.getString("WORK_PORT", "HU"));
	                		
	                		Log.i("vtran", "Local time: " + System.currentTimeMillis() );
	                			
	                		if(strResponse.length() == 0){
	                			serverTime = "";
	                		}else if(strResponse.length() == 14){
	                			serverTime = strResponse; 
	                		}
	                    }
						
						if(WORK_TYPE.equals("AGED")){
							strResponse = MobizHttpRequest.GetHttpPostResponse("/jsp/tablet/AgedMaintModelSearch_Color_Partial.jsp", new String[]{"up_string," + strVinNo.toUpperCase(Locale.US)}, mContext, 10000);
						}else{
							strResponse = MobizHttpRequest.GetHttpPostResponse("/jsp/tablet/BatteryMaintModelSearch_Color_Partial.jsp", new String[]{"up_string," + strVinNo.toUpperCase(Locale.US)}, mContext, 10000);
						}
						Log.i("GSSHIN", "[RESPONSE] : " + strResponse);
						
						if(strResponse.length() == 0 || strResponse.substring(0, 3).equals("200")){
							return false;
						} else {
							strResponse = strResponse.substring(4, strResponse.length() - 1);
							String[] strArray = strResponse.split("◈");
							
							dataCol = new String[]{"MODEL_ID", "MODEL_NM", "MODEL_YEAR", "SHEET_CD", "DEALER", "COMP_CD", "MODEL_CD", "FREE_TEXT", "PIO_YN", "MAINTENANCE_DAY"};
							
							for(int i=0; i<strArray.length; i++)
							{
								int nTokenCount = MobizUtils.getStringCount(strArray[i], '●') + 1;
								strData = strArray[i].split("●", nTokenCount);
							}
							
							if(dataCol.length == strData.length)
							{
								target = new HashMap<String, String>();
								
								for(int i=0; i<dataCol.length; i++)
								{	
									Log.d("YHKIM", "[" + i + "] : " + strData[i]);									
									if(i == 3 || i== 4 || i == 5)
										target.put(dataCol[i], Base64Util.encode(strData[i]));
									else
										target.put(dataCol[i], strData[i]);
								}
							}
							
							return target != null;
						}
					}
				}.execute();
			}
			else
			{
				getModelInfomation(strVinNo.toUpperCase(Locale.US));
			}
		}
	}
	
	private void checkCompleteSubmitted(final String strVinNo, final String strMainDay) {
		
		boolean checkNetwork = MobizHttpRequest.IsConnection(mContext);
		
		try {
			
			if(checkNetwork){
				
				isCompleteSubmitted = false;
				
				String strResponse = "";
				
				if(WORK_TYPE.equals("AGED")){
					strResponse = MobizHttpRequest.GetHttpPostResponse("/jsp/tablet/AgedMaintExistVinSearch.jsp", new String[]{"up_string," + strVinNo.toUpperCase(Locale.US) + "●" + strMainDay }, mContext, 10000);
					Log.i("vtran","AgedMaintExistVinSearch: " + strVinNo + " -- " + strMainDay + " --strResponse: [" + strResponse + "]");
				}else{
					strResponse = MobizHttpRequest.GetHttpPostResponse("/jsp/tablet/BatteryMaintExistVinSearch.jsp", new String[]{"up_string," + strVinNo.toUpperCase(Locale.US) + "●" + strMainDay }, mContext, 10000);
					Log.i("vtran","BatteryMaintExistVinSearch: " + strVinNo + " -- " + strMainDay + " --strResponse: [" + strResponse + "]");
				}
				
				// 300: a completed sheet already exists
				if(strResponse.substring(0, 3).equals("300")){
					isCompleteSubmitted = true;
				}
			}
			
		} catch (Exception ex) {
		}
		
	}
	
	private void getPartialData(final String strVinNo, final String strMainDay)
	{	
		boolean checkNetwork = MobizHttpRequest.IsConnection(mContext);
		
		try{	
			
			if(checkNetwork){
				
				itemCdHM_Partial = new HashMap<String, String>(); 
				itemCatCdHM_Partial = new HashMap<String, String>();
				itemFilesHM_Partial = new HashMap<String, String>();
				itemIssueCdHM_Partial = new HashMap<String, String>();
				itemDefectCdHM_Partial = new HashMap<String, String>();
				itemLocCdHM_Partial = new HashMap<String, String>();
				
				itemCatHM_Partial = new HashMap<String, String>();
				itemIssueHM_Partial = new HashMap<String, String>();
				itemDefectHM_Partial = new HashMap<String, String>();
				itemLocHM_Partial = new HashMap<String, String>();
				itemKeyHM_Partial = new HashMap<String, String>();
				
				String strResponse = "";
				
				if(WORK_TYPE.equals("AGED")){
					strResponse = MobizHttpRequest.GetHttpPostResponse("/jsp/tablet/AgedMaintPartialSearch.jsp", new String[]{"up_string," + strVinNo.toUpperCase(Locale.US) + "●" + strMainDay }, mContext, 10000);
					Log.i("vtran","AgedMaintPartialSearch: " + strVinNo + " -- " + strMainDay);
				}else{
					strResponse = MobizHttpRequest.GetHttpPostResponse("/jsp/tablet/BatteryMaintPartialSearch.jsp", new String[]{"up_string," + strVinNo.toUpperCase(Locale.US) + "●" + strMainDay }, mContext, 10000);
					Log.i("vtran","BatteryMaintPartialSearch: " + strVinNo + " -- " + strMainDay);
				}
        
				if(strResponse.length() != 0 && !strResponse.substring(0, 3).equals("200")
						&& strResponse.substring(0, 3).equals("100")){
					
					strResponse = strResponse.substring(4, strResponse.length() - 1);
					
					String [] strArray = strResponse.split("◈");
					String [] strData = null;
					String [] dataCol = new String[]{"ITEM_CD", "INSP_CATEGORY", "FILE_PATHS","ISSUE","DEFECT_CD","LOC", "CAT_NM","ISSUE_NM","DEFECT_NM","LOC_NM"};
					
					int ix = 0;
                    
					for(int i=0; i<strArray.length; i++){
						
						strData = strArray[i].split("●", MobizUtils.getStringCount(strArray[i], '●') + 1);
						Log.d("vtran", "strData length - " + strData.length + " --itemcd: " + strData[0] + " --cat: " + strData[1]+ " --f path: " + strData[2]);
						
						itemCdHM_Partial.put((dataCol[0] + ix), strData[0]);
						itemCatCdHM_Partial.put(strData[0], (strData[1] + ""));
						itemFilesHM_Partial.put(strData[0], (strData[2] + ""));
						itemIssueCdHM_Partial.put(strData[0], (strData[3] + ""));
						itemDefectCdHM_Partial.put(strData[0], (strData[4] + ""));
						itemLocCdHM_Partial.put(strData[0], (strData[5] + ""));
						
						itemCatHM_Partial.put(strData[0], (strData[6] + ""));
						itemIssueHM_Partial.put(strData[0], (strData[7] + ""));
						itemDefectHM_Partial.put(strData[0], (strData[8] + ""));
						itemLocHM_Partial.put(strData[0], (strData[9] + ""));
						itemKeyHM_Partial.put(strData[0],(dataCol[0] + ix));
						
						ix++;
					}
				}
			}
		}catch(Exception e){
                
        	itemCdHM_Partial = new HashMap<String, String>(); 
    		itemCatCdHM_Partial = new HashMap<String, String>();
    		itemFilesHM_Partial = new HashMap<String, String>();
    		itemIssueCdHM_Partial = new HashMap<String, String>();
    		itemDefectCdHM_Partial = new HashMap<String, String>();
    		itemLocCdHM_Partial = new HashMap<String, String>();
    		
    		itemCatHM_Partial = new HashMap<String, String>();
    		itemIssueHM_Partial = new HashMap<String, String>();
    		itemDefectHM_Partial = new HashMap<String, String>();
    		itemLocHM_Partial = new HashMap<String, String>();
    		itemKeyHM_Partial = new HashMap<String, String>();
        }
  
	}
	
	private void showModelDialog()
	{
		View customView = getLayoutInflater().inflate(R.layout.alert_custom_view, null);
		EditText etSearch = customView.findViewById(R.id.etSearchText);
		etSearch.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				searchText = arg0.toString();
				modelAdapter.setData(DBHelper.getMaintenanceVinModelList(vinModel,arg0.toString(),mContext,WORK_TYPE));
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		
		builder = new AlertDialog.Builder(mContext);
		builder.setAdapter(modelAdapter, this);
		builder.setTitle("Please choose one vehicle");
		builder.setView(customView);
		builder.show();
		
		etSearch.setText(searchText);
	}
	
	private void saveInspectionSheet(ArrayList<String> master
			,ArrayList<ArrayList<String>> detail
			,ArrayList<ArrayList<HashMap<String, String>>> photo
			,final int ProblemCnt,final String workTime,final boolean pSaveComplete
			,final HashMap<String, String> itemCheckedHM){
		
		final int detailSize = detail.size();
		final String strMasterParams = MobizUtils.getMakeMasterParams(master);
		final String strDetailParams = MobizUtils.getMakeMastersParams(detail);
		final ArrayList<File> files = MobizUtils.getMakePhotoParams(photo);
		final String worked_port = master.get(4);
		
		final String strItemCheckedParams = MobizUtils.getMakeCheckedItemParams(itemCheckedHM);
		final int itemCheckedSize = itemCheckedHM.size();
		
		Log.d("GSSHIN", "[MASTER] : " + strMasterParams);
		Log.d("GSSHIN", "[DETAIL] : " + strDetailParams);
		Log.d("vtran", "[ITEMCHECKED STR] : " + strItemCheckedParams);
		
		String complete_yn = (pSaveComplete)?"Y":"N";
		
		String master_id = "";
		DBHelper mDb = new DBHelper(mContext);
		boolean result = false;
		
		try
		{
			mDb.open();
			mDb.beginTran();
			
			if(WORK_TYPE.equals("AGED")){
				master_id = mDb.InsertInspectionMaseter(master.get(6), master.get(3), master.get(2), etModelName.getText().toString()
						, master.get(0), master.get(7), master.get(8)
						, master.get(9), master.get(10), master.get(5)
						, master.get(4), master.get(1), master.get(12)
						, master.get(13), master.get(14), master.get(15), master.get(16)
						, complete_yn);
			}else{
				master_id = mDb.InsertInspectionMaster_Battery(master.get(6), master.get(3), master.get(2), etModelName.getText().toString()
						, master.get(0), master.get(7), master.get(8)
						, master.get(9), master.get(10), master.get(5)
						, master.get(4), master.get(1), master.get(12)
						, master.get(13), master.get(14), master.get(15), master.get(16)
						, complete_yn);
			}
			
			for(int i=0; i<photo.size(); i++)
			{
				 ArrayList<HashMap<String, String>> tempArray = photo.get(i);
				 
				 for(int k = 0; k < tempArray.size(); k++){
					 if(WORK_TYPE.equals("AGED")){
						 mDb.InsertInspectionPhoto(master_id, tempArray.get(k).get("GROUP_ID"), tempArray.get(k).get("ITEM_ID")
								 , tempArray.get(k).get("IMG_URI"));
					 }else{
						 mDb.InsertInspectionPhoto_Battery(master_id, tempArray.get(k).get("GROUP_ID"), tempArray.get(k).get("ITEM_ID")
								 , tempArray.get(k).get("IMG_URI"));
					 }
				 }
			}
			
			for(int i=0; i<detail.size(); i++)
			{
				ArrayList<String> detailrow = detail.get(i);
				
				int index = 0;
				
				String vin = detailrow.get(index++);
				String work_date = detailrow.get(index++);
				String item_cd = detailrow.get(index++);
				String comp_cd = detailrow.get(index++);
				String port = detailrow.get(index++);
				String model_id = detailrow.get(index++);
				String delaer = detailrow.get(index++);
				String sheet_cd = detailrow.get(index++);
				String section_cd = detailrow.get(index++);
				String cate = detailrow.get(index++);
				String issu = detailrow.get(index++);
				String prbl = detailrow.get(index++);
				String loca = detailrow.get(index++);
				String defect_yn = detailrow.get(index++);
				String note = detailrow.get(index++);
				String user_id = detailrow.get(index++);
				
				if(WORK_TYPE.equals("AGED")){
					mDb.InsertInspectionDetail(master_id, vin, section_cd, item_cd
							, cate, issu, prbl, loca, note, user_id
							, delaer, port, work_date, model_id, comp_cd, defect_yn, sheet_cd);
				}else{
					mDb.InsertInspectionDetail_Battery(master_id, vin, section_cd, item_cd
							, cate, issu, prbl, loca, note, user_id
							, delaer, port, work_date, model_id, comp_cd, defect_yn, sheet_cd);
				}
			}
			
			mDb.endTran();
			
			result = true;
			
		}catch(SQLException sqle){
			Log.d("JWKIM", sqle.getMessage()+"");
			mDb.rollBack();
		}catch(Exception e){
			Log.d("JWKIM", e.getMessage()+"");
		}finally{
			mDb.close();
		}
		
		if(!result){
			
			MsgManager.showDialog(mContext, "Data save failed !!!", null);
			
		} else {
			final String MASTERID = master_id;
			
			new AsyncTask<Void, String, Boolean>() {
				 
				ProgressDialog dlg = null;
				
				String resultMsg = "";
				
				protected void onProgressUpdate(String... values) {
					dlg.setMessage(values[0]);
				}

				protected void onPreExecute() {
					dlg = ProgressDialog.show(mContext, "", "Data Upload...", true, false);
				}

				protected void onPostExecute(Boolean result) {
					
					dlg.dismiss();
					
					if(result){
						
						DBHelper mDb = new DBHelper(mContext);
						
						try
						{
							mDb.open();
							mDb.beginTran();
							
							if(WORK_TYPE.equals("AGED")){
								DBHelper.updateQuery("UPDATE " + DBHelper.TBL_AGED_INSP_MASTER + " SET SAVE_YN='Y', UPLOAD_DATE='" + MobizUtils.getTodayYYYYMMDD() + "' WHERE ID='" + MASTERID + "'");
								DBHelper.updateQuery("UPDATE " + DBHelper.TBL_AGED_INSP_DTL+ " SET SAVE_YN='Y' WHERE ID='" + MASTERID + "'");
								DBHelper.updateQuery("UPDATE " + DBHelper.TBL_AGED_INSP_PHOTO+ " SET SAVE_YN='Y' WHERE ID='" + MASTERID + "'");
								
							}else{
								DBHelper.updateQuery("UPDATE " + DBHelper.TBL_BATTERY_INSP_MASTER + " SET SAVE_YN='Y', UPLOAD_DATE='" + MobizUtils.getTodayYYYYMMDD() + "' WHERE ID='" + MASTERID + "'");
								DBHelper.updateQuery("UPDATE " + DBHelper.TBL_BATTERY_INSP_DTL+ " SET SAVE_YN='Y' WHERE ID='" + MASTERID + "'");
								DBHelper.updateQuery("UPDATE " + DBHelper.TBL_BATTERY_INSP_PHOTO+ " SET SAVE_YN='Y' WHERE ID='" + MASTERID + "'");
								
							}

							
							mDb.endTran();
						} catch (SQLException es) {
							Log.d("JWKIM", es.getMessage()+"");
							mDb.rollBack();
						} catch (Exception e) {
							Log.d("JWKIM", e.getMessage()+"");
						} finally {
							mDb.close();
						}
						
					}
					
					initCheckSheet();
					initInputField();
					
					AlertDialog dlg = MsgManager.showDialog(mContext, String.format(mContext.getString(R.string.msg_save_success_result),String.valueOf(ProblemCnt),workTime));
				
					closeAlert(dlg, 2000);
				}

				protected Boolean doInBackground(Void... params) {
					
					boolean result = false;
					
					Hashtable<String, String> ht = new Hashtable<String, String>();
					Log.i("port_cd", worked_port);
					
					if (detailSize == 0) {
						ht.put("ms_string", strMasterParams);
					}
					else {
						ht.put("ms_string", strMasterParams);
						ht.put("de_cnt", String.valueOf(detailSize));
						ht.put("de_string", strDetailParams);
						
						ht.put("ichk_cnt", String.valueOf(itemCheckedSize));
						ht.put("ichk_string", strItemCheckedParams);
					}
					
					if(MobizHttpRequest.IsConnection(mContext)){
						HttpData httpData;
						
					    if(!pSaveComplete){
					    	
					    	if(WORK_TYPE.equals("AGED")){
								httpData = HttpRequest.post(MobizHttpRequest.getHTTPURL(mContext)+"/jsp/tablet/SaveAgedInspectSheetPhoto_Partial.jsp?port_cd=" + worked_port, ht, files);
							}else{
								httpData = HttpRequest.post(MobizHttpRequest.getHTTPURL(mContext)+"/jsp/tablet/SaveBatteryInspectSheetPhoto_Partial.jsp?port_cd=" + worked_port, ht, files);
							}
					    	
					    } else {
					    	
					    	if(WORK_TYPE.equals("AGED")){
					    		httpData = HttpRequest.post(MobizHttpRequest.getHTTPURL(mContext)+"/jsp/tablet/SaveAgedInspectSheetPhoto_Cmple.jsp?port_cd=" + worked_port, ht, files);
							}else{
								httpData = HttpRequest.post(MobizHttpRequest.getHTTPURL(mContext)+"/jsp/tablet/SaveBatteryInspectSheetPhoto_Cmple.jsp?port_cd=" + worked_port, ht, files);
							}
					        
					    }
							
						Log.i("return data", httpData.content);
						
						if(httpData.content.length() < 3){
							result = false;
						}
						else{
							if(httpData.content.substring(0, 3).equals("100")){
			
								result = true;
						
							}
							else{
								result = false;
							}
						}
						
					}
					
					return result;
					
				}
			}.execute();
		}
	} 
	
	@Override
	public void onSelectedChildNumber(int GroupNum, int ChildNum) {
		selectedGroupnum = GroupNum;
		selectedChildnum = ChildNum;
	}
	
	private void initInputField()
	{
		etVinNo.setText("");
		etModelName.setText("");
		mYear = "";
		etMileage.setText("");
		etNote.setText("");
		cbRepair.setChecked(false);
		startWork = 0;
		endWork = 0;
		
		tvAgedDay.setBackgroundColor(getResources().getColor(R.color.white));
	}
	
	private void setModelInfo(HashMap<String, String> selRow)
	{
		try
		{			
			if(selRow != null){
				etModelName.setText(selRow.get("MODEL_NM"));
				Log.i("setModelInfo", selRow.get("MODEL_ID"));
				mModelId = selRow.get("MODEL_ID");
				mCompCD = selRow.get("COMP_CD");
				mSheetCD = selRow.get("SHEET_CD").isEmpty()?DBHelper.getSheetCD(mCompCD, mModelId, "R", mContext,WORK_TYPE):selRow.get("SHEET_CD");
				strModeltext=selRow.get("FREE_TEXT");
				initCheckSheet();
				mPioYn=selRow.get("PIO_YN");
				Log.e("GSSHIN", "[PIO] : " + selRow.get("PIO_YN"));
				
				Log.e("GSSHIN", "[MAINTENANCE_DAY] : " + selRow.get("MAINTENANCE_DAY"));
				showDialogButtonClick(mModelId, selRow.get("MAINTENANCE_DAY"));
				
			}else {
				etModelName.setText("");
				
				mModelId = "";
				mCompCD = "";
				mSheetCD = "";
				strModeltext="";
				initCheckSheet();
				
				MsgManager.showDialog(mContext, mContext.getString(R.string.msg_not_found_data), null);
			}
		}catch(Exception ex){

			Log.e("MainActivity", "[setModelInfo] : " + ex.getMessage());
		}
	}

	@Override
	public void selectModel(HashMap<String, String> selRow) {
		setModelInfo(selRow);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Log.i("onClick", String.valueOf(which));
		setModelInfo(modelAdapter.getItem(which));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		isModelSearch = false;
		modelAdapter = null;
		searchText = "";
		vinModel = "";
		builder = null;
	}

	@Override
	public void onBackPressed()
	{
		onClick(btnLogout);
	}
		
	private void goMenu()
	{
		super.onBackPressed();
	}
	
	private void closeAlert(final AlertDialog dlg, int milsec)
	{
		if(mHandler == null)
		{
			mHandler = new Handler();
		}
		
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dlg.dismiss();
			}
		}, milsec);
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		mLocation = location;
	}
	
	@Override
	public void onProviderDisabled(String provider)
	{
	}
	
	@Override
	public void onProviderEnabled(String provider)
	{
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
	
	private void startGPS()
	{
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		
		    String bestProvider = mLocationManager.getBestProvider(criteria, true);
			Log.i("GSSHIN", "bestProvider : " + bestProvider);
			mLocation = mLocationManager.getLastKnownLocation(bestProvider);
			
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsMinTime, gpsMinDistance, this);
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, gpsMinTime, gpsMinDistance, this);
	}

	protected void showDialogButtonClick(final String selectModelID, final String maintenance) {

    	Log.i("GSSHIN", "show Dialog ButtonClick");

    	Log.i("--vtran--", "showDialogButtonClick1: " + maintenance);
        final String[] getMaintenance = maintenance.split(",");
        
        if(getMaintenance != null && !getMaintenance[0].equals("")) {

        	final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        	builder.setTitle("Please choose one maintenance date");
        	
        	// entries carry a colour ("day||color") when lowercase letters are present
        	Pattern p = Pattern.compile("[a-z]");
    		Matcher m = p.matcher(maintenance);
    		
    		String[] tempMaintDays = maintenance.split(",");
    		final MaintDay[] maintDays = new MaintDay[tempMaintDays.length];
    		final int[] maintColors = new int[tempMaintDays.length];
    		boolean isEnable = false;
    		boolean isIn = false;
    		int grayColor = 0;
    		int whiteColor = 0;
    		final List<String> lDay = new ArrayList<String>();
    		
    		if(m.find()){
    	    	try{
    		    	int i = 0;
    		    	for(String strMaint : tempMaintDays) {
    		    		String[] temp = strMaint.split("\\|\\|");
    		    		String day = temp[0];
    		    		String color = temp[1];
    		    		
    		    		if(color.equalsIgnoreCase(MobizUtils.COLOR_GRAY)){
    		    			maintDays[i] = new MaintDay(R.drawable.bg_gray, day);
    		    			maintColors[i] = getResources().getColor(R.color.gray);
    		    			isIn = true;
    		    			grayColor = getResources().getColor(R.color.gray);
    		    			
    		    		} else if(color.equalsIgnoreCase(MobizUtils.COLOR_RED)){
    		    			maintDays[i] = new MaintDay(R.drawable.bg_red, day);
    		    			maintColors[i] = getResources().getColor(R.color.red);
    		    			isEnable = true;
    		    			isIn = true;
    		    			
    		    			lDay.add(day);
    		    		} else if(color.equalsIgnoreCase(MobizUtils.COLOR_GREEN)){
    		    			maintDays[i] = new MaintDay(R.drawable.bg_green, day);
    		    			maintColors[i] = getResources().getColor(R.color.green);
    		    			isEnable = true;
    		    			isIn = true;
    		    			
    		    			lDay.add(day);
    		    		} else{
    		    			maintDays[i] = new MaintDay(R.drawable.bg_white, day);
    		    			maintColors[i] = getResources().getColor(R.color.white);
    		    			whiteColor = getResources().getColor(R.color.white);
    		    		}
    		    		i++;
    		    	}
    		    	
    		    	if(maintDays != null && !maintDays[0].equals("")) {
    	    			final boolean isInCopy = isIn;
    	    			final boolean isEnableCopy = isEnable;
    	    			final int grayColorCopy = grayColor;
    	    			final int whiteColorCopy = whiteColor;
    	    			
    	    			MaintDayAdapter itemList = new MaintDayAdapter(this, R.layout.maint_day_item_row, maintDays);
    	    			builder.setSingleChoiceItems(itemList, -1, new DialogInterface.OnClickListener() {
    	    	            public void onClick(DialogInterface dialog, int which)
    	    	            {
    	    	            	if(!isInCopy){
    	    	            		Log.d("--vtran--", "showDialogButtonClick2: ");
    	    	            		
    	    	            		createCheckSheet(maintDays[which].getDay());
    	    	            		tvAgedDay.setText(maintDays[which].getDay());
    	    	            		tvAgedDay.setBackgroundColor(maintColors[which]);
    	    	            		dialog.dismiss();
    	    	            	} else {
    	    	            		if(!isEnableCopy && !isInCopy){
    	    	            			Log.d("--vtran--", "showDialogButtonClick5: ");
    	    	            			tvAgedDay.setText(maintDays[which].getDay());
    	    	            			dialog.dismiss();
    	    	            		} else {
    	    	            			
    	    	            			Log.d("--vtran--", "showDialogButtonClick3: ");
    	    	            			if(lDay.contains(maintDays[which].getDay())){
    	    	            				Log.d("--vtran--", "showDialogButtonClick4: ");
    	    	            				createCheckSheet(maintDays[which].getDay());
    	        	            			tvAgedDay.setBackgroundColor(maintColors[which]);
    	    	            			} else {
    	    	            				if(maintColors[which] == grayColorCopy){
    	        	            				MsgManager.showDialog(mContext, mContext.getString(R.string.msg_selection_err_grey), null);
    	        	            			} else if (maintColors[which] == whiteColorCopy){
    	        	            				MsgManager.showDialog(mContext, mContext.getString(R.string.msg_selection_err_white), null);
    	        	            			}
    	    	            			}
    	    	            			tvAgedDay.setText(maintDays[which].getDay());
    	    	            			dialog.dismiss();
    	    	            		}
    	    	            	}
    	    	            }
    	    	        });
    	    		} else {
    	    			MsgManager.showDialog(mContext, "Not found maintenance sheet.");
    	    			return;
    	    		}
    	    	} catch(Exception e){
    	    		builder.setSingleChoiceItems(getMaintenance, -1, new DialogInterface.OnClickListener() {
    	        		public void onClick(DialogInterface dialog, int which)
    	            	{
    	            		Log.d("--vtran--", "showDialogButtonClick6: ");
    	            		createCheckSheet(getMaintenance[which]);
    	            		tvAgedDay.setText(getMaintenance[which]);
    	            		dialog.dismiss();
    	            	}
    	        	});
    	    	}
    		} else {
    			builder.setSingleChoiceItems(getMaintenance, -1, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which)
                	{
                		Log.d("--vtran--", "showDialogButtonClick7: ");
                		createCheckSheet(getMaintenance[which]);
                		tvAgedDay.setText(getMaintenance[which]);
                		dialog.dismiss();
                	}
            	});	
    		}
    	
    		AlertDialog alert = builder.create();
    		alert.show();
        } else {
        	MsgManager.showDialog(mContext, "Not found maintenance sheet.");
        }
	}
}
