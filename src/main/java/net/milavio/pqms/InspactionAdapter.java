/*
 * Feeds an expandable list of inspection items grouped by section. Each child row carries a
 * checkbox, up to four defect pickers, a note, camera photos and icons that open stored pictures.
 * The last child of the last group becomes a completion button. Saved results arrive as maps keyed
 * by item code, and the first draw of an item copies them into its ChildDTO and then removes them,
 * so each result is restored once. The host reads getItemChecked, getmPicFilePath and
 * getIsComplete, and it handles the camera result after the onSelectedChildNumber callback.
 */
package net.milavio.pqms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.milavio.common.DBHelper;
import net.milavio.common.DeviceUtils;
import net.milavio.common.MsgManager;
import net.milavio.common.photo;
import net.milavio.pqms.aged.R;
import net.milavio.pqms.popdlg.DefectAdapter;

/**
 * Child rows are built from a freshly inflated layout on every draw, so their listeners are
 * attached anew each time. Any state that must outlive a redraw is kept in the ChildDTO objects or
 * in this adapter's fields and maps, never in the views.
 */
public class InspactionAdapter extends BaseExpandableListAdapter {
    public static LinearLayout liDynamicImage;
    /**
     * There are two photo slots, so a row shows at most the first two entries of its photo list.
     * The camera button refuses a third capture using the same count of two.
     */
    private static final int[] imageViewID = {R.id.img_view_1, R.id.img_view_2};

    private LayoutInflater inflater;
    private ArrayList<GroupDTO> groups;
    private ArrayList<ArrayList<ChildDTO>> children;
    private Context context;
    private Activity act;
    public  EditText seletedEt = null;
    /**
     * Receives the row position just before the camera is launched, so the host can attach the
     * capture result to the right row. If no listener is set, the camera still starts.
     */
    private onSelectedChildNumber selectedNum = null;

    AlertDialog.Builder mAlertBuilder;

    private DefectAdapter mDefectAdapter;
    private String[] mInspectionCategory;

    private boolean isComplete = false;

    /**
     * Holds the position of the highlighted row, or -1 for none. focusItem sets it. It is cleared
     * when that row is unchecked, when its camera button is pressed, or when a picker choice is
     * made in it.
     */
    private int focusGroupPosition = -1;
    private int focusChildPosition = -1;

    public void setOnSelectedChildNumber(onSelectedChildNumber listener){
        selectedNum = listener;
    }

    interface onSelectedChildNumber {
        public void onSelectedChildNumber(int groupPosition, int childPosition);
    }

    /**
     * Holds the picker field whose dialog is currently open. It is set when the dialog opens and
     * reset to null once a choice is made.
     */
    EditText     seletedTbx = null;
    private LinearLayout note = null;
    private boolean isGalaxyTab = false;
    /**
     * Starts empty and is replaced only when getNewPixFile creates a file. The host reads it after
     * a capture through getmPicFilePath.
     */
    private String mPicFilePath = "";

    public static final int GROUPID = 1000;
    public static final int CHILDID = 2000;

    /**
     * The caller's maps are kept by reference, so the removals and puts made here also change the
     * caller's maps. Keys are item codes, except in mItemCdHM_Partial: its values are item codes,
     * and its keys are looked up in mItemKeyHM_Partial.
     */
    private HashMap<String, String> mItemCdHM_Partial   = new HashMap<String, String>();
    private HashMap<String, String> mItemCatHM_Partial  = new HashMap<String, String>();
    private HashMap<String, String> mItemFilesHM_Partial  = new HashMap<String, String>();
    private HashMap<String, String> mItemIssueHM_Partial  = new HashMap<String, String>();
    private HashMap<String, String> mItemDefectHM_Partial = new HashMap<String, String>();
    private HashMap<String, String> mItemLocHM_Partial = new HashMap<String, String>();
    private HashMap<String, String> mItemKeyHM_Partial   = new HashMap<String, String>();
    private HashMap<String, String> mItemCatCdHM_Partial  = new HashMap<String, String>();
    private HashMap<String, String> mItemIssueCdHM_Partial  = new HashMap<String, String>();
    private HashMap<String, String> mItemDefectCdHM_Partial = new HashMap<String, String>();
    private HashMap<String, String> mItemLocCdHM_Partial = new HashMap<String, String>();

    /**
     * These are copies of the name maps taken at construction. Later removals and picker choices
     * change only the live maps, so these still hold the loaded names that make up the summary
     * line.
     */
    private HashMap<String, String> mItemCatHM_Db_Partial = new HashMap<String, String>();
    private HashMap<String, String> mItemIssueHM_Db_Partial = new HashMap<String, String>();
    private HashMap<String, String> mItemDefectHM_Db_Partial = new HashMap<String, String>();
    private HashMap<String, String> mItemLocHM_Db_Partial = new HashMap<String, String>();
    // The summary line of each restored item code, shown again on its later redraws.
    private HashMap<String, String> mItemCatIssProLocHM = new HashMap<String, String>();

    /**
     * Maps each item code to the timestamp of its check, twelve digits in the yyMMddHHmmss layout.
     * Only the checkbox click listener adds or removes entries.
     */
    private HashMap<String, String> mItemChecked = new HashMap<String, String>();

    /**
     * df gives a complete twelve-digit local stamp. df_HH and df_mmss split a stamp in two, so the
     * date and hour can come from the server while the minutes and seconds come from the device
     * clock.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
    private SimpleDateFormat dateFmtFull   = new SimpleDateFormat("yyyyMMddHHmmss");
    private SimpleDateFormat df_HH = new SimpleDateFormat("yyMMddHH");
    private SimpleDateFormat df_mmss = new SimpleDateFormat("mmss");
    /**
     * Holds server time in the yyyyMMddHHmmss form that dateFmtFull parses. When it is empty,
     * checks are stamped with device time only.
     */
    private String mServerTime = "";
    private String mConvertServerTime = "";

    /**
     * None of the four name maps may be null, because each is cloned here. serverTime must not be
     * null either, because getChildView calls equals on it during every draw.
     */
    public InspactionAdapter(Context context,Activity act,ArrayList<GroupDTO> groups, ArrayList<ArrayList<ChildDTO>> children
                            ,boolean isGalaxyTab,HashMap<String, String> ItemCdHM_Partial
                            ,HashMap<String, String> ItemCatHM_Partial
                            ,HashMap<String, String> ItemFilesHM_Partial
                            ,HashMap<String, String> ItemIssueHM_Partial
                            ,HashMap<String, String> ItemDefectHM_Partial
                            ,HashMap<String, String> ItemLocHM_Partial
                            ,HashMap<String, String> ItemKeyHM_Partial
                            ,HashMap<String, String> ItemCatCdHM_Partial
                            ,HashMap<String, String> ItemIssueCdHM_Partial
                            ,HashMap<String, String> ItemDefectCdHM_Partial
                            ,HashMap<String, String> ItemLocCdHM_Partial
                            ,String serverTime){
        this.groups = groups;
        this.children = children;
        // The context must provide the layout inflater service. It is later cast to Activity when
        // a checkbox changes.
        this.inflater = ((LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ));
        this.context = context;
        this.act = act;
        this.isGalaxyTab = isGalaxyTab;
        mItemCdHM_Partial    = ItemCdHM_Partial;
        mItemCatHM_Partial = ItemCatHM_Partial;
        mItemFilesHM_Partial = ItemFilesHM_Partial;
        mItemIssueHM_Partial = ItemIssueHM_Partial;
        mItemDefectHM_Partial = ItemDefectHM_Partial;
        mItemLocHM_Partial = ItemLocHM_Partial;
        mItemKeyHM_Partial    = ItemKeyHM_Partial;
        mItemCatCdHM_Partial = ItemCatCdHM_Partial;
        mItemIssueCdHM_Partial = ItemIssueCdHM_Partial;
        mItemDefectCdHM_Partial = ItemDefectCdHM_Partial;
        mItemLocCdHM_Partial = ItemLocCdHM_Partial;

        // clone is shallow, but the values are strings, so these copies stay fixed while the live
        // maps shrink during restoring.
        mItemCatHM_Db_Partial = (HashMap<String, String>) ItemCatHM_Partial.clone();
        mItemIssueHM_Db_Partial = (HashMap<String, String>) ItemIssueHM_Partial.clone();
        mItemDefectHM_Db_Partial = (HashMap<String, String>) ItemDefectHM_Partial.clone();
        mItemLocHM_Db_Partial = (HashMap<String, String>) ItemLocHM_Partial.clone();
        mServerTime = serverTime;

        Log.e("ASMITH","[isGalaxyTab] : "+isGalaxyTab);
    }
    
    /**
     * Becomes true once the completion row's button is pressed. Nothing in this class sets it back
     * to false.
     */
    public boolean getIsComplete(){
    	return this.isComplete;
    }
    
    /**
     * Marks one row for highlighting and redraws the list. Passing -1 for both positions matches
     * no row, which clears the highlight. On the next draw the highlight takes precedence over the
     * required-item tint.
     */
    public void focusItem(int groupPosition , int childPosition){
    	this.focusGroupPosition = groupPosition;
    	this.focusChildPosition = childPosition;
    	this.notifyDataSetChanged();
    }

    public String getmPicFilePath() {
        return mPicFilePath;
    }

    public HashMap<String, String> getItemChecked() {
        return mItemChecked;
    }

    /**
     * Returns the live child lists rather than a copy, so changes made through them show on the
     * next redraw.
     */
    public ArrayList<ArrayList<ChildDTO>> getAllList(){
    	return this.children;
    }
    
    /**
     * Empties the group and child lists that the caller passed in, because they are shared, and
     * then redraws an empty list.
     */
    public void reFresh(){
    	this.groups.clear();
    	this.children.clear();
    	this.notifyDataSetChanged();
    }

    public void reFresh2(){
        this.notifyDataSetChanged();
    }
    
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public ChildDTO getChild(int groupPosition, int childPosition) {
        return this.children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids come from the model. This fits hasStableIds returning true, since the id
        // follows the item rather than its position.
        return this.children.get(groupPosition).get(childPosition).getId();
    }

    /**
     * Builds one child row and ignores convertView. Values are bound before their listeners are
     * attached, so binding never triggers them. The restore block may then call
     * notifyDataSetChanged from inside the draw to show values it has just copied into the model.
     */
    @Override
    public View getChildView(final int groupPosition,final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ChildDTO model = getChild(groupPosition, childPosition);

        // Recomputed on every draw. The 14-digit server time is cut to its 8-digit yyMMddHH
        // prefix, and a check stamp later appends the device's 4-digit mmss. That gives the same
        // 12-digit layout df produces. If parsing fails, the value is emptied and stamps fall back
        // to df.
        if(!mServerTime.equals("")) {
            try {
                mConvertServerTime = df_HH.format(dateFmtFull.parse(mServerTime));
                Log.d("jdoe", "mConvertServerTime: " + mConvertServerTime);
                if (mConvertServerTime.equals(df_mmss.format(new Date(System.currentTimeMillis())))) {
                    mConvertServerTime = "";
                    Log.d("jdoe", "same server Time: ");
                }
            }catch(Exception e) {
                mConvertServerTime = "";
                Log.d("jdoe", "Error in mConvertServerTime: " + e.getMessage());
            }
        }

    	// The last child of the last group is drawn as the completion row, whatever its model
    	// holds.
    	if(groupPosition == getGroupCount()-1 &&
    			childPosition == getChildrenCount(groupPosition)-1) {
    		//complete
    		if(isGalaxyTab){
    			convertView= inflater.inflate(R.layout.child_row2, null);
    	    } else {
    	    	convertView= inflater.inflate(R.layout.child_row2_other, null);
    	    }

    		final TextView textview  = convertView.findViewById(R.id.itemList);
    		final Button complete     = convertView.findViewById(R.id.complete);

    		textview.setText(model.getItemName());

    		// This is read again on each draw because every redraw inflates a new button.
    		complete.setEnabled(!this.isComplete);
    		complete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Set before the redraw so the rebuilt button comes out disabled.
					isComplete = true;
					complete.setEnabled(!isComplete);
					InspactionAdapter.this.notifyDataSetChanged();
				}
			});
    	} else {
    	    if(isGalaxyTab){
    	    	convertView    = this.inflater.inflate(R.layout.child_row, null);
    	    } else {
    	    	convertView    = this.inflater.inflate(R.layout.child_row_other, null);
    	    }

    	    // Kept in a final local so the note watcher can recolour the row it belongs to.
    	    final View parentview = convertView;

    	    // When the model is null, the inflated row is returned without any binding or
    	    // listeners.
    	    if (model!=null) {

                Log.d("jdoe", "ic0-01: " + model.getItemCode());

                final CheckBox cb  = convertView.findViewById(R.id.inspectionCheck);

                final TextView childItem  = convertView.findViewById(R.id.itemList);
                View splitView = convertView.findViewById(R.id.splitBar);
                LinearLayout childCheckField = convertView.findViewById(R.id.field_checklist);
                final TextView childCheck  = convertView.findViewById(R.id.checkList);
                LinearLayout liExpandedDefectView = convertView.findViewById(R.id.expandedDefectView);

                LinearLayout defectTop = liExpandedDefectView.findViewById(R.id.defect_top);
                EditText    etComboInpectionCode = defectTop.findViewById(R.id.etComboInspectionCode);
                EditText    etComboIssue = defectTop.findViewById(R.id.etComboIssue);
                EditText    etComboProblem = defectTop.findViewById(R.id.etComboProblem);
                EditText    etComboLocation = defectTop.findViewById(R.id.etComboLocation);

                LinearLayout defectBottom = liExpandedDefectView.findViewById(R.id.defect_bottom);
                final EditText    etNote = defectBottom.findViewById(R.id.etNote);

                LinearLayout layoutPhoto = liExpandedDefectView.findViewById(R.id.photo);

                final Button btnCamera = layoutPhoto.findViewById(R.id.btnCamera);
                final Button btnDelete = layoutPhoto.findViewById(R.id.btnDelete);

                TextView tvCatIssProLoc = convertView.findViewById(R.id.cat_iss_pro_loc);

                final ImageView ivImg1 = convertView.findViewById(R.id.img_view_3);
                final ImageView ivImg2 = convertView.findViewById(R.id.img_view_4);

                ImageView ivImg3 = convertView.findViewById(R.id.img_view_5);
                ImageView ivImg4 = convertView.findViewById(R.id.img_view_6);
                ImageView ivImg5 = convertView.findViewById(R.id.img_view_7);

                etNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                    }
                });

                // These are set before any listener is added. Restoring them therefore writes
                // nothing back into the model and does not run the check handler.
                childItem.setText(model.getItemName());
                childCheck.setText(model.getCheckText());
                cb.setChecked(model.isCheckboxSelected());
                etComboInpectionCode.setText(model.getCategoryName());
                etComboIssue.setText(model.getIssueName());
                etComboProblem.setText(model.getProblemName());
                etComboLocation.setText(model.getLocationName());
                etNote.setText(model.getNote());
                // Each keystroke copies the whole note into the model. A redraw reads the note
                // back from the model, because the old view is discarded.
                etNote.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                    }
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        model.setNote(s.toString());

                        // Only the highlighted row is recoloured while typing, chosen by whether
                        // its item is required.
                        if(groupPosition == focusGroupPosition&& childPosition == focusChildPosition){

                            if(model.getReqYN())
                                parentview.setBackgroundColor(0x55FF0000);
                            else
                                parentview.setBackgroundColor(0xFF0000);
                        }
                    }
                });

                // The section of this row's group filters what the four pickers list.
                String sect = groups.get(groupPosition).getSect();

                // Search types 1 to 4 mean category, issue, problem and location. setDefct and the
                // restore block use the same numbers.
                createPopup(etComboInpectionCode, 1, model,sect,groupPosition,childPosition);
                createPopup(etComboIssue,         2, model,sect,groupPosition,childPosition);
                createPopup(etComboProblem,       3, model,sect,groupPosition,childPosition);
                createPopup(etComboLocation,      4, model,sect,groupPosition,childPosition);

                // Because it is attached after binding, this runs only for user changes and for
                // the performClick used when a saved check is restored.
                final CompoundButton.OnCheckedChangeListener chHandler = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0, final boolean flag) {
                        // The cast requires that the adapter was created with an Activity as its
                        // context.
                        View iv = ((Activity) context).getCurrentFocus();
                        if (iv != null) {
                            iv.clearFocus();
                        }

                        model.setCheckboxSelected(flag);

                        // Unchecking the highlighted row removes the highlight. Checking a row
                        // never sets one.
                        if(flag == false){
                            if(InspactionAdapter.this.focusChildPosition == childPosition && InspactionAdapter.this.focusGroupPosition == groupPosition){
                                InspactionAdapter.this.focusChildPosition = -1;
                                InspactionAdapter.this.focusGroupPosition = -1;
                            }
                        }

                        // Only foldable items open and close with the checkbox. For other items
                        // the check is stored in the model, but this handler requests no redraw.
                        if(model.getfoldYN()) {
                            // The fold state follows the check. A checked item keeps its defect
                            // area visible on the next draw, and an unchecked one hides it.
                            model.setFold(flag);
                            if (flag == false) {
                                // unchecking clears the entered defect data and deletes its photos
                                model.setCategory("", "");
                                model.setIssue("", "");
                                model.setLocation("", "");
                                model.setProblem("", "");
                                model.setNote("");
                                mItemCatIssProLocHM.remove(model.getItemCode());

                                // Each photo file is deleted from storage before the list is
                                // dropped. Files that no longer exist are skipped.
                                if (model.getPhotoCount() > 0) {
                                    ArrayList<photo> photos = model.getDefectPhotoList();

                                    for (int i = 0; i < photos.size(); i++) {
                                        File file = new File(photos.get(i).photoUri);

                                        if (file.exists()) {
                                            Log.i("BLEE", "file delete");
                                            file.delete();
                                        }
                                    }

                                    // The list is set to null rather than emptied. The slot loop
                                    // tests for null before reading it.
                                    model.setDefectPhotoList(null);
                                }

                            }
                            InspactionAdapter.this.notifyDataSetChanged();
                        }

                    }
                };

                Log.i("[Inspection Adapter]", "Check Text : " + model.getDefectType());
                // Defect type 1 hides both the pickers and the note, 2 hides the note, and 3 hides
                // the pickers. Any other value leaves both visible.
                switch (model.getDefectType()) {
                    case 1:
                        defectTop.setVisibility(View.GONE);
                        defectBottom.setVisibility(View.GONE);
                        break;
                    case 2:
                        defectBottom.setVisibility(View.GONE);
                        break;
                    case 3:
                        defectTop.setVisibility(View.GONE);
                        break;
                }

                // Photo handlers are wired only when the item takes photos and is either foldable
                // or already unfolded. Otherwise the buttons stay inflated but do nothing.
                if(model.getPhotoYN()){
                    if(model.getfoldYN() || model.isFold()){

                        for(int i = 0; i < imageViewID.length; i++){
                            final int index = i;

                            ImageView imgview = layoutPhoto.findViewById(imageViewID[i]);

                            // A slot shows a photo only when the list exists, holds more than i
                            // entries, and that entry is not null. Otherwise the slot is blanked.
                            if(model.getDefectPhotoList() != null && model.getPhotoCount() > i && model.getDefectPhotoList().get(i) != null){
                                imgview.setImageBitmap(model.getDefectPhotoList().get(i).bitmap);
                                imgview.setBackgroundColor(Color.BLUE);

                                // The selection survives redraws because the flag is stored on the
                                // photo entry, not on the view.
                                if(model.getDefectPhotoList().get(index).isSeleted)
                                    imgview.setBackgroundColor(Color.BLUE);
                                else
                                    imgview.setBackgroundColor(Color.BLACK);

                                imgview.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Tapping toggles the selection without a redraw, so only
                                        // this view's background changes.
                                        model.getDefectPhotoList().get(index).isSeleted = !(model.getDefectPhotoList().get(index).isSeleted);

                                        if(model.getDefectPhotoList().get(index).isSeleted)
                                            imgview.setBackgroundColor(Color.BLUE);
                                        else
                                            imgview.setBackgroundColor(Color.BLACK);
                                    }
                                });
                            }else{
                                imgview.setImageBitmap(null);
                                imgview.setBackgroundColor(0xFFFFFF);
                            }
                        }

                        btnCamera.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Pressing the camera removes this row's highlight. The list is
                                // not redrawn here, so the colour changes on the next draw.
                                if(InspactionAdapter.this.focusChildPosition == childPosition && InspactionAdapter.this.focusGroupPosition == groupPosition){
                                    InspactionAdapter.this.focusChildPosition = -1;
                                    InspactionAdapter.this.focusGroupPosition = -1;
                                }

                                // Two photos fill both slots, so a third capture is refused with a
                                // dialog.
                                if(model.getPhotoCount() >= 2){
                                    MsgManager.showDialog(act, "Acme Inspect", "You no longer have a subscription to this Inspeact Item.", null);
                                }else{
                                    // The host learns the row first, then receives the capture in
                                    // its activity result with request code 0.
                                    if(selectedNum != null){
                                        selectedNum.onSelectedChildNumber(groupPosition, childPosition);
                                    }

                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                    String deviceModel = DeviceUtils.getDeviceInfo(DeviceUtils.DEVICE_MODEL);
                                    Log.i("jdoe", "pic output2.3.3.3 -- deviceModel: " + deviceModel);
                                    // on these models the capture is written to a file created here
                                    if ((deviceModel.equals("BP30")) || (deviceModel.equals("XT2")) || (deviceModel.equals("XT30")) || (deviceModel.equals("TC57")) || (deviceModel.equals("TC26")) || (deviceModel.equals("TC27")) || (deviceModel.equals("PM80")) || (deviceModel.equals("CipherLab RS30"))) {
                                        File file = getNewPixFile();
                                        if (file != null) {
                                            try {
                                                // Without EXTRA_OUTPUT the camera app returns only
                                                // a small bitmap in the result data. mPicFilePath
                                                // changes only on the listed models and otherwise
                                                // keeps its previous path.
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                                                Log.i("jdoe", "pic putExtra");
                                            }catch (Exception e){
                                                Log.i("jdoe", "pic putExtra -- error: " + e.getMessage());
                                            }
                                        }
                                    }
                                    act.startActivityForResult(intent, 0);
                                }
                            }
                        });

                        btnDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // A first pass only checks whether any photo is selected, so the
                                // confirmation dialog appears only when there is something to
                                // delete.
                                boolean isSeleted = false;

                                for(int i = model.getPhotoCount() - 1; i >= 0 ; i--){
                                    if(model.getDefectPhotoList().get(i).isSeleted){
                                        isSeleted = true;
                                        break;
                                    }
                                }

                                if(isSeleted){
                                    MsgManager.showDialogYesNo(InspactionAdapter.this.context, context.getString(R.string.msg_image_delete_question),new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            // Walking from the last index down keeps the indexes
                                            // still to visit valid after each removal. With
                                            // entries 0 and 1 selected, entry 1 is removed first
                                            // and entry 0 stays where it is.
                                            for(int i = model.getPhotoCount() - 1; i >= 0 ; i--){
                                                if(model.getDefectPhotoList().get(i).isSeleted){
                                                    model.removeDefectPhoto(i);
                                                }
                                            }

                                            InspactionAdapter.this.notifyDataSetChanged();
                                        }
                                    }, null);

                                }
                            }
                        });
                    }
                }else{
                    layoutPhoto.setVisibility(View.GONE);
                }

                // View type 1 hides the split bar and check text, then falls through to type 2's
                // checkbox and restore logic. Type 4 bolds the name and falls through to type 3,
                // which hides the checkbox. Other values leave the row as inflated.
                switch (model.getViewType()) {
                    case 1:
                        splitView.setVisibility(View.GONE);
                        childCheckField.setVisibility(View.GONE);
                    case 2:
                        boolean isPartialItem = false;

                    // An item code found among this map's values has a saved check. Its box gets
                    // the alternate drawable and is unchecked, so the performClick below turns it
                    // on.
                    if (mItemCdHM_Partial.containsValue(model.getItemCode())) {
                            cb.setButtonDrawable(R.drawable.selector_checkbox_ck_w);
                            cb.setChecked(false);
                            isPartialItem = true;
                        } else {
                            cb.setButtonDrawable(R.drawable.selector_checkbox_ck);
                        }

                        cb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A check by the user stores a timestamp for the item. Unchecking
                                // removes the timestamp, and so does a check of an item still
                                // listed as saved.
                                if(cb.isChecked() && !mItemCdHM_Partial.containsValue(model.getItemCode())) {

                                    if(!mConvertServerTime.equals("")) {
                                        // The server's date and hour come first, then the device's
                                        // minutes and seconds: 8 digits plus 4 give the same
                                        // 12-digit form df writes.
                                        mItemChecked.put(model.getItemCode(), (mConvertServerTime+df_mmss.format(new Date(System.currentTimeMillis()))));
                                        Log.d("jdoe", "use server time - itemcode is checked/clicked: " + model.getItemCode() + " -- " + mConvertServerTime+df_mmss.format(new Date(System.currentTimeMillis())));
                                    }else {
                                        mItemChecked.put(model.getItemCode(), df.format(new Date(System.currentTimeMillis())));
                                        Log.d("jdoe", "Not use server time - itemcode is checked/clicked: " + model.getItemCode() + " -- " + df.format(new Date(System.currentTimeMillis())));
                                    }

                                } else {
                                    mItemChecked.remove(model.getItemCode());
                                }
                                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                            }
                        });

                        cb.setOnCheckedChangeListener(chHandler);

                        // Trace for a saved item: performClick toggles the box to checked, which
                        // runs chHandler with true. The click listener then finds the code still
                        // in the saved map and removes any timestamp. Only after that is the entry
                        // removed, so later draws treat the item as ordinary.
                        if (isPartialItem) {
                        	cb.performClick();
                            mItemCdHM_Partial.remove(mItemKeyHM_Partial.get(model.getItemCode()));
                        }

                        Log.d("jdoe", "ic: " + model.getItemCode() + " - ic files: [http://photos.example/" + mItemFilesHM_Partial.get(model.getItemCode()) + "]");

                        // Shows the summary kept from an earlier draw. The block below replaces it
                        // if saved names are restored now.
                        tvCatIssProLoc.setText(mItemCatIssProLocHM.get(model.getItemCode()));

                        String tmpCatIssProLoc = "";
                        boolean isPreviousData = false;

                        // Restore order is category, issue, problem, location. Each step runs only
                        // when its name map has a non-empty name for this item code, and each
                        // marks isPreviousData.
                        if (mItemCatHM_Partial.get(model.getItemCode()) != null && !mItemCatHM_Partial.get(model.getItemCode()).equals("")) {
                            model.setDefct(mItemCatCdHM_Partial.get(model.getItemCode()), mItemCatHM_Partial.get(model.getItemCode()), 1);
                            isPreviousData = true;

                            // The summary text comes from the copy made at construction, so it
                            // shows the name loaded with the saved results rather than one picked
                            // later.
                            if (mItemCatHM_Db_Partial.get(model.getItemCode()) != null) {
                                tmpCatIssProLoc = mItemCatHM_Db_Partial.get(model.getItemCode());
                            }

                            // Removing both the code and the name is what stops this step from
                            // running again on the next draw.
                            mItemCatCdHM_Partial.remove(model.getItemCode());
                            mItemCatHM_Partial.remove(model.getItemCode());
                        }

                        if (mItemIssueHM_Partial.get(model.getItemCode()) != null && !mItemIssueHM_Partial.get(model.getItemCode()).equals("")) {
                            model.setDefct(mItemIssueCdHM_Partial.get(model.getItemCode()), mItemIssueHM_Partial.get(model.getItemCode()), 2);
                            isPreviousData = true;

                            if (mItemIssueHM_Db_Partial.get(model.getItemCode()) != null) {
                                // Each later part is prefixed with " | ". With only an issue and a
                                // location restored, the summary reads " | issue | location",
                                // including the leading separator.
                                tmpCatIssProLoc = tmpCatIssProLoc + " | " + mItemIssueHM_Db_Partial.get(model.getItemCode());
                            }

                            mItemIssueCdHM_Partial.remove(model.getItemCode());
                            mItemIssueHM_Partial.remove(model.getItemCode());
                        }

                        if (mItemDefectHM_Partial.get(model.getItemCode()) != null && !mItemDefectHM_Partial.get(model.getItemCode()).equals("")) {
                            model.setDefct(mItemDefectCdHM_Partial.get(model.getItemCode()), mItemDefectHM_Partial.get(model.getItemCode()), 3);
                            isPreviousData = true;

                            if (mItemDefectHM_Db_Partial.get(model.getItemCode()) != null) {
                                tmpCatIssProLoc = tmpCatIssProLoc + " | " + mItemDefectHM_Db_Partial.get(model.getItemCode());
                            }

                            mItemDefectCdHM_Partial.remove(model.getItemCode());
                            mItemDefectHM_Partial.remove(model.getItemCode());
                        }

                        if (mItemLocHM_Partial.get(model.getItemCode()) != null && !mItemLocHM_Partial.get(model.getItemCode()).equals("")) {
                            model.setDefct(mItemLocCdHM_Partial.get(model.getItemCode()), mItemLocHM_Partial.get(model.getItemCode()), 4);
                            isPreviousData = true;

                            if (mItemLocHM_Db_Partial.get(model.getItemCode()) != null) {
                                tmpCatIssProLoc = tmpCatIssProLoc + " | " + mItemLocHM_Db_Partial.get(model.getItemCode());
                            }

                            mItemLocCdHM_Partial.remove(model.getItemCode());
                            mItemLocHM_Partial.remove(model.getItemCode());
                        }

                        // Either branch asks for one more redraw, so the restored values reach the
                        // pickers that were bound from the model earlier. The entries are already
                        // removed, so that redraw does not restore them again.
                        if (tmpCatIssProLoc != null && !tmpCatIssProLoc.equals("")) {
                            tvCatIssProLoc.setText(tmpCatIssProLoc);
                            mItemCatIssProLocHM.put(model.getItemCode(), tmpCatIssProLoc);
                            InspactionAdapter.this.notifyDataSetChanged();
                        } else if (isPreviousData){
                            InspactionAdapter.this.notifyDataSetChanged();
                        }

                        // When the item has no entry, both link icons are cleared. An empty string
                        // leaves both icons as inflated.
                        if (mItemFilesHM_Partial.get(model.getItemCode()) != null) {
                            String pictures = mItemFilesHM_Partial.get(model.getItemCode());
                            if(!pictures.equals("")) {
                                try {
                                    String imgLink1; String imgLink2;
                                    // several pictures are separated by ';', only the first two are shown
                                    if(pictures.contains(";")) {
                                        // A value such as a single name followed by ';' splits
                                        // into one element. Reading index 1 then throws, and the
                                        // catch below logs it after the first icon is already set.
                                        String[] splPictures = pictures.split(";");
                                        // Each name is appended to a fixed base address. Tapping
                                        // its icon opens that address through a browsable
                                        // ACTION_VIEW intent.
                                        imgLink1 = "http://photos.example" + splPictures[0];
                                        ivImg1.setImageResource(R.drawable.pic1);
                                        ivImg1.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);
                                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                                intent.setData(Uri.parse(imgLink1));
                                                act.startActivity(intent);
                                            }
                                        });

                                        imgLink2 = "http://photos.example" + splPictures[1];
                                        ivImg2.setImageResource(R.drawable.pic2);
                                        ivImg2.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);
                                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                                intent.setData(Uri.parse(imgLink2));
                                                act.startActivity(intent);
                                            }
                                        });

                                        Log.d("jdoe", "pic1: " + splPictures[0] + " -- pic2: " + splPictures[1]);

                                    } else {
                                        imgLink1 = "http://photos.example" + pictures;
                                        ivImg1.setImageResource(R.drawable.pic1);
                                        ivImg1.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);
                                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                                intent.setData(Uri.parse(imgLink1));
                                                act.startActivity(intent);
                                            }
                                        });
                                        ivImg2.setImageBitmap(null);
                                        Log.d("jdoe", "pic: " + pictures);
                                    }
                                } catch (Exception e) {
                                    Log.d("jdoe", "Error getting pictures: " + pictures);
                                }
                            }
                        } else {
                            ivImg1.setImageBitmap(null);
                            ivImg2.setImageBitmap(null);
                        }

                        break;

                    case 4:
                        // Builds the heading from the name already set on the view, wraps it in
                        // angle brackets, and bolds its full length.
                        SpannableString spanString =  new SpannableString("   < "+childItem.getText().toString()+" >");
                        spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanString.length(), 0);
                        childItem.setText(spanString);
                    case 3:
                        splitView.setVisibility(View.GONE);
                        childCheckField.setVisibility(View.GONE);
                        cb.setVisibility(View.GONE);
                        break;

                }

                // The defect area stays visible only for an unfolded item that takes photos or has
                // a non-zero defect type.
                if(!model.isFold() || (!model.getPhotoYN() && model.getDefectType() == 0)){
                    liExpandedDefectView.setVisibility(View.GONE);
                }

                Log.i("CHILD", String.format("%d,%d REQ : %s",groupPosition, childPosition, (model.getReqYN())? "Y": "N"));


                // The highlight takes precedence over the required colour. A required row is
                // tinted only while it is unfolded.
                if(InspactionAdapter.this.focusChildPosition ==childPosition&&InspactionAdapter.this.focusGroupPosition == groupPosition){
                    convertView.setBackgroundColor(0x550000FF);
                } else if(model.getReqYN() == true && model.isFold() == true){
                    convertView.setBackgroundColor(0x55FF0000);
                } else {
                    convertView.setBackgroundColor(0xFFFFFF);
                }
    	    }
        }
    	return convertView;
    }

    /**
     * Creates an empty JP_ .jpg file for the camera to write into and records its path. The camera
     * folder under external storage is created if needed. When storage is not mounted the
     * directory stays null, and File.createTempFile then uses the default temporary folder. Any
     * failure is logged and null is returned, so the caller launches the camera without an output
     * file.
     */
    private File getNewPixFile() {
        File file = null;
        File storageDir = null;
        try {
            String imageFileName = "JP_";

            if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
                storageDir = new File(android.os.Environment.getExternalStorageDirectory() + "/DCIM/Camera");
                if (storageDir != null) {
                    // mkdirs also returns false when the folder already exists, so only a folder
                    // that is still missing gets logged.
                    if (!storageDir.mkdirs()) {
                        if (!storageDir.exists()) {
                            Log.d("Camera Dir", "Failed to create directory");
                        }
                    }
                }
            } else {
                Log.v("jdoe", "External storage is not mounted READ/WRITE.");
            }

            file = File.createTempFile(imageFileName, ".jpg", storageDir);
            mPicFilePath = file.getAbsolutePath();
            Log.i("jdoe", "pic file mPicFilePath:" + mPicFilePath);
        }catch (Exception e){
            Log.i("jdoe", "Error pix file: " + e.getMessage());
        }
        return file;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
    	// The count includes the completion slot: the last group's final child counts as a row
    	// even though it is drawn as the button.
    	return this.children.get(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return this.groups.get(groupPosition).getName();
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();

    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are simply positions in the group list.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
        String group = getGroup(groupPosition);

        // Unlike child rows, group rows reuse convertView and only refresh the name.
        if(convertView == null){
        	if(isGalaxyTab){
	        	convertView = inflater.inflate(R.layout.group_row, null);
	        } else {
	        	convertView = inflater.inflate(R.layout.group_row_other, null);
	        }
        } 
        
        TextView tv = convertView.findViewById(R.id.groupName);
        tv.setText(group);
        
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    public String[] getInspectCategory(){
		return mInspectionCategory;
    }

    /**
     * Turns a picker field into a dialog listing defect entries, filtered by search type, section
     * and the row's current category and issue. A choice writes the code and name into the model
     * and into the matching live maps, so the next draw's restore block applies it once more and
     * then removes it.
     */
    private void createPopup(EditText et,final int searchType,final ChildDTO model,final String sect,final int groupPosition,final int childPosition){
        et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                seletedTbx = (EditText) v;
                View customView = act.getLayoutInflater().inflate(R.layout.alert_custom_view, null);
                EditText etSearchText = customView.findViewById(R.id.etSearchText);
                etSearchText.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {

                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        // Each keystroke reloads the list from DBHelper with the same type,
                        // section and this row's category and issue.
                        mDefectAdapter.setData(DBHelper.getDefectList(searchType, s.toString(),context,sect,model.getCategoryID(),model.getIssueID()));
                    }
                });

                // The builder and adapter are fields replaced each time a dialog opens. The search
                // watcher and the choice handler read the field, so they act on the dialog opened
                // last.
                mAlertBuilder = new AlertDialog.Builder(act);
                mDefectAdapter = new DefectAdapter(DBHelper.getDefectList(searchType,"",context,sect,model.getCategoryID(),model.getIssueID()),context);

                mAlertBuilder.setAdapter(mDefectAdapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // A choice in the highlighted row removes its highlight.
                                if(groupPosition == focusGroupPosition&& childPosition == focusChildPosition){
                                    focusChildPosition = -1;
                                    focusGroupPosition = -1;
                                }

                                // The chosen entry is read at the position the dialog reports,
                                // using its DEFECT_CD and DEFECT_NM values.
                                model.setDefct(mDefectAdapter.getItem(item).get("DEFECT_CD"), mDefectAdapter.getItem(item).get("DEFECT_NM"), searchType);


                                if(searchType == 1){
                                    mItemCatCdHM_Partial.put(model.getItemCode(), mDefectAdapter.getItem(item).get("DEFECT_CD"));
                                    mItemCatHM_Partial.put(model.getItemCode(), mDefectAdapter.getItem(item).get("DEFECT_NM"));
                                } else if (searchType == 2){
                                    mItemIssueCdHM_Partial.put(model.getItemCode(), mDefectAdapter.getItem(item).get("DEFECT_CD"));
                                    mItemIssueHM_Partial.put(model.getItemCode(), mDefectAdapter.getItem(item).get("DEFECT_NM"));
                                } else if (searchType == 3) {
                                    mItemDefectCdHM_Partial.put(model.getItemCode(), mDefectAdapter.getItem(item).get("DEFECT_CD"));
                                    mItemDefectHM_Partial.put(model.getItemCode(), mDefectAdapter.getItem(item).get("DEFECT_NM"));
                                }  else if (searchType == 4) {
                                    mItemLocCdHM_Partial.put(model.getItemCode(), mDefectAdapter.getItem(item).get("DEFECT_CD"));
                                    mItemLocHM_Partial.put(model.getItemCode(), mDefectAdapter.getItem(item).get("DEFECT_NM"));
                                }

                                dialog.dismiss();
                                onKeyboardHide();
                                seletedTbx = null;
                                InspactionAdapter.this.notifyDataSetChanged();
                            }
                        }
                );

                mAlertBuilder.setTitle("Please choose one of the following options...");
                mAlertBuilder.setView(customView);
                mAlertBuilder.show();
            }
        });
    }

    /**
     * 키보드를 내려준다.
     */
    private void onKeyboardHide() {
        // Changes the window's soft input mode rather than closing the keyboard of one view, so
        // the setting stays on the window for later focus changes.
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

}
