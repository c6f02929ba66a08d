/*
 * Screen that creates a new member record or edits an existing one, and can also delete it.
 * onCreate reads the mode from "intent_type" (1 means edit) and builds the views, wheel pickers
 * and listeners. In edit mode it then prefills the form from the passed MemberInfo. An avatar
 * comes from the camera or the album, passes through ImageFilterCropActivity and lands in
 * avatarPic. Saving reads the form fields, uploads a local avatar through the Qiniu UploadManager
 * when needed, and then posts to MCAddMember.ashx or MCEditMember.ashx. Delete asks for
 * confirmation and then posts to MCDelMember.ashx.
 */
package com.tortelix.mcloud.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.application.MyApplication;
import com.tortelix.mcloud.bean.MemberInfo;
import com.tortelix.mcloud.bean.PicInfo;
import com.tortelix.mcloud.util.AppUtils;
import com.tortelix.mcloud.util.BitmapUtils;
import com.tortelix.mcloud.util.EncodeUtils;
import com.tortelix.mcloud.util.FileUtils;
import com.tortelix.mcloud.util.HttpUtils;
import com.tortelix.mcloud.util.PermissionConstants;
import com.tortelix.mcloud.util.PermissionHelper;
import com.tortelix.mcloud.util.RequestCallback;
import com.tortelix.mcloud.util.SignUtils;
import com.tortelix.mcloud.view.dialog.AvatarPopupWindow2;
import com.tortelix.mcloud.view.wheel.DateWheelDialog;
import com.tortelix.mcloud.view.wheel.StringWheelDialog;
import com.hjq.toast.ToastUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddMemberActivity extends BaseActivity {
    /**
     * Read from the "intent_type" extra; 0 gives the add title and 1 gives edit mode with prefill,
     * the delete button and the edit endpoint.
     */
    private int editMode=0;
    /**
     * The camera writes to this fixed name in AppConfig.IMAGE_CACHE_DIR, and the result for
     * request 102 rebuilds the same path to read it back, so each capture overwrites the previous
     * one.
     */
    private String photoFileName = "Camera_face.jpg";

    private UploadManager uploadManager;
    private ProgressDialog progressDialog;

    private View.OnClickListener avatarClickListener;
    private AvatarPopupWindow2 avatarPopup;

    private int memberId;
    /**
     * Null when there is no avatar. It is built with flag 1 from a cropped local file and with
     * flag 0 from the member's existing face, and uploadAvatarThenSave uses getUrlOrFile() to tell
     * these apart.
     */
    private PicInfo avatarPic;
    /**
     * Holds 1 or 2. fillMemberInfo maps any stored value other than 2 to 1, so the sex toggle
     * always finds one of its two cases.
     */
    private int sex = 1;
    /**
     * Empty until uploadAvatarThenSave sets it from an existing path or an uploaded key;
     * saveMember sends it as "face".
     */
    private String faceUrl = "";
    private String memberName = "";
    /**
     * Height and weight stay empty strings until a picker or prefill sets them, and saveMember
     * sends them unencoded.
     */
    private String height = "";
    private String weight = "";
    private String phone = "";
    private String wechatId = "";
    private String address = "";
    private String remark = "";

    /**
     * A value of 0 means the birth date is unset; these are sent as-is and fed back into the date
     * picker.
     */
    private int birthYear = 0;
    private int birthMonth = 0;
    private int birthDay = 0;

    private ImageView avatarView;
    private ImageView sexIcon;
    private TextView sexText;
    private TextView birthText;
    private TextView heightText;
    private TextView weightText;
    private RelativeLayout sexLayout;
    private RelativeLayout heightLayout;
    private RelativeLayout weightLayout;
    private RelativeLayout birthLayout;
    private RelativeLayout nameLayout;
    private RelativeLayout phoneLayout;
    private RelativeLayout wechatLayout;
    private RelativeLayout addressLayout;
    private RelativeLayout remarkLayout;
    private RelativeLayout avatarLayout;

    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText wechatEdit;
    private EditText addressEdit;
    private EditText remarkEdit;
    private Button deleteButton;

    private StringWheelDialog heightPicker;
    private StringWheelDialog weightPicker;
    private DateWheelDialog birthPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_member);
        // Defaults to 0, which is add mode, when the extra is missing.
        editMode = this.getIntent().getIntExtra("intent_type",0);
        initContentViews();
        initPickers();
        // bindListeners has to run before fillMemberInfo: prefilling the name fires the name
        // watcher, which enables the save button for an existing member.
        bindListeners();
        fillMemberInfo();

        uploadManager = AppUtils.newUploadManager(context);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // This one Intent is shared by the album and camera branches, which both forward to the
        // crop screen.
        Intent intent = new Intent();

        // A cancelled capture, album pick or crop returns early, so any earlier avatar stays in
        // place.
        if (resultCode != RESULT_OK)
            return;


        // Request 107 is the crop result; its "intent_path" becomes a local avatar with flag 1, so
        // the next save uploads it.
        if (requestCode == 107)
        {
            String path = data.getStringExtra("intent_path");

            avatarPic = new PicInfo(path, 1);
            Glide.with(context).load(path).asBitmap().centerCrop().dontAnimate().placeholder(R.drawable.default_face).into(avatarView);
        }
        else if (requestCode == 101)
        {
            if (data == null || data.getExtras() == null)
                return;

            String path = data.getExtras().getString("intent_image");

            intent.setClass(context, ImageFilterCropActivity.class);
            intent.putExtra("intent_path", path);
            startActivityForResult(intent, 107);
        }
        else if (requestCode == 102)
        {
            String path = AppConfig.IMAGE_CACHE_DIR + photoFileName;

            intent.setClass(context, ImageFilterCropActivity.class);
            intent.putExtra("intent_path", path);

            startActivityForResult(intent, 107);

            String[] paths = new String[]{path};
            MediaScannerConnection.scanFile(context, paths, null, null);
        }
    }

    /**
     * Builds the single listener for every option in the avatar popup. Each click first closes the
     * popup and then acts on the view id that was tapped.
     */
    private  View.OnClickListener getAvatarClickListener() {
        return new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (avatarPopup != null)
                    avatarPopup.dismiss();

                switch (v.getId())
                {
                    case R.id.camera_linear:
                        // The capture is started from inside the permission callback, so nothing
                        // launches until the permission request answers.
                        PermissionHelper.requestPermissions(AddMemberActivity.this, PermissionConstants.cameraPermissions,
                                new PermissionHelper.PermissionResultListener() {
                                    @Override
                                    public void onGranted(List<String> granted, boolean allGranted) {
                                        //拍照
                                        try
                                        {
                                            //拍照存放的目录
                                            File imageCacheDir = new File(AppConfig.IMAGE_CACHE_DIR);
                                            // The camera app needs the target directory to exist
                                            // before it can write the file to EXTRA_OUTPUT.
                                            if (!imageCacheDir.exists())
                                            {
                                                imageCacheDir.mkdirs();
                                            }

                                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            File file = new File(imageCacheDir, photoFileName);
                                            // Passes facing and orientation hints to the camera
                                            // app. The output goes to a URI from
                                            // FileUtils.getFileUri, so the full-size photo is
                                            // written to photoFileName.
                                            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                                            intent.putExtra("orientation", 0);
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(context,file));
                                            startActivityForResult(intent, 102);
                                        }
                                        catch (Exception e)
                                        {
                                            // Any failure while preparing or launching the capture
                                            // only shows a generic error toast.
                                            ToastUtils.show(R.string.error_unknown);
                                        }
                                    }
                                });
                        break;

                    case R.id.album_linear:{
                        PermissionHelper.requestPermissions(AddMemberActivity.this, PermissionConstants.storagePermissions,
                                new PermissionHelper.PermissionResultListener() {
                                    @Override
                                    public void onGranted(List<String> granted, boolean allGranted) {
                                        // A storage permission still denied keeps the album
                                        // closed; its dialog is shown.
                                        if (!allGranted)
                                            return;
                                        // Opens the album in single-pick mode, and the result
                                        // returns under request 101.
                                        Intent selectIntent = new Intent(context, AlbumImageFileActivity.class);
                                        Bundle extra = new Bundle();
                                        extra.putBoolean("intent_isselectpic", true);
                                        selectIntent.putExtras(extra);
                                        startActivityForResult(selectIntent, 101);
                                    }
                                });
                    }

                        break;

                    case R.id.extra_linear1:
                    {
                        // Shows the current avatar full-screen in the pager as a single image at
                        // position 0, with "_120" removed from its path and downloading turned
                        // off.
                        String[] avatars = new String[1];
                        avatars[0] = avatarPic.getPath().replace("_120", "");
                        Intent intent = new Intent(context, GestureImagePagerActivity.class);
                        Bundle extra = new Bundle();
                        extra.putInt("intent_position", 0);
                        extra.putStringArray("intent_images", avatars);
                        extra.putBoolean("intent_isdownload", false);
                        intent.putExtras(extra);
                        startActivity(intent);
                    }
                        break;

                    case R.id.extra_linear2:
                        // Clears the avatar, so the next save calls saveMember directly and sends
                        // whatever faceUrl holds. That is empty unless an earlier save attempt set
                        // it.
                        avatarPic = null;
                        avatarView.setImageResource(R.drawable.default_face);
                        break;

                    default:
                        break;
                }
            }

        };
    }

    /**
     * Sets the title by mode and looks up every view. The save icon starts disabled, and only the
     * name watcher enables it.
     */
    private void initContentViews(){
        if(editMode==0){
            tvTitle.setText(R.string.title_addrecipient);
        }
        else if(editMode == 1){
            tvTitle.setText(R.string.title_editrecipient);
        }

        ivLeft.setVisibility(View.VISIBLE);
        ivRight.setImageResource(R.drawable.btn_title_save_disable);
        ivRight.setEnabled(false);
        ivRight.setVisibility(View.VISIBLE);

        avatarView = this.findViewById(R.id.iv_avator);
        sexIcon = this.findViewById(R.id.iv_sex);
        sexLayout= this.findViewById(R.id.rl_sex);
        birthLayout = this.findViewById(R.id.rl_birth);
        heightLayout = this.findViewById(R.id.rl_height);
        weightLayout = this.findViewById(R.id.rl_weight);
        nameLayout= this.findViewById(R.id.rl_name);
        phoneLayout= this.findViewById(R.id.rl_phone);
        wechatLayout = this.findViewById(R.id.rl_wechat);
        addressLayout= this.findViewById(R.id.rl_address);
        remarkLayout= this.findViewById(R.id.rl_remark);
        avatarLayout = this.findViewById(R.id.rl_avatar);

        nameEdit = this.findViewById(R.id.et_name);
        phoneEdit = this.findViewById(R.id.et_phone);
        wechatEdit = this.findViewById(R.id.et_wechat);
        addressEdit = this.findViewById(R.id.et_address);
        remarkEdit = this.findViewById(R.id.et_remark);
        birthText = this.findViewById(R.id.tv_birth);
        heightText = this.findViewById(R.id.tv_height);
        weightText = this.findViewById(R.id.tv_weight);
        sexText = this.findViewById(R.id.tv_sex);
        deleteButton = this.findViewById(R.id.btn_delete);
    }


    private void initPickers() {
        // Height options run from "30" to "230": entry i holds i + 30, so 201 entries span i = 0
        // to 200.
        String[] heightChoices = new String[201];
        for (int i = 0; i <= 200; i ++)
            heightChoices[i] = (i + 30) + "";
        heightPicker = new StringWheelDialog(this, heightChoices, "", new StringWheelDialog.OnStringSelectedListener() {
            @Override
            public void onStringSelected(String result) {
                // The chosen string is stored as-is and becomes the "height" parameter on save.
                height = result;
                heightText.setText(result);
            }
        });

        // Weight options run from "1" to "150": entry i holds i + 1.
        String[] weightChoices = new String[150];
        for (int i = 0; i <= 149; i ++)
            weightChoices[i] = (i + 1) + "";

        weightPicker = new StringWheelDialog(this, weightChoices, "", new StringWheelDialog.OnStringSelectedListener() {
            @Override
            public void onStringSelected(String result) {
                weight = result;
                weightText.setText(result);
            }
        });

        birthPicker = new DateWheelDialog(this, new DateWheelDialog.OnDateSelectedListener() {
            @Override
            public void onDateSelected(int year, int month, int day) {
                birthYear = year;
                birthMonth = month;
                birthDay = day;

                // The age counts whole calendar years only. A birth year two years before the
                // current year shows age 2 even before that birthday, and the displayed text has
                // no day in it.
                Calendar cal = Calendar.getInstance();
                int currentYear = cal.get(Calendar.YEAR);

                int age = currentYear - birthYear;
                birthText.setText(getResources().getString(R.string.birth_format, birthYear, birthMonth, age));

            }
        });
    }

    /**
     * Runs only in edit mode. It loads the MemberInfo parcel under the "Intent_memerinfo" key into
     * the fields and views, and unset values keep their empty or zero defaults.
     */
    private void fillMemberInfo() {
        if (editMode != 1)
            return;

        deleteButton.setVisibility(View.VISIBLE);
        MemberInfo memberInfo = getIntent().getParcelableExtra("Intent_memerinfo");
        // The id is kept so that saveMember and deleteMember can address this member.
        memberId = memberInfo.getMemberID();
        if (!TextUtils.isEmpty(memberInfo.getFace()))
        {
            // An existing face is stored with flag 0, so saving without a new pick sends its path
            // back rather than uploading it again.
            avatarPic = new PicInfo(memberInfo.getFace(), 0);
            Glide.with(context).load(memberInfo.getFace()).asBitmap().centerCrop().dontAnimate().placeholder(R.drawable.default_face).into(avatarView);
        }

        nameEdit.setText(memberInfo.getMemberName());
        // Each prefilled edit field puts its cursor at the end of its text.
        nameEdit.setSelection(nameEdit.length());

        phoneEdit.setText(memberInfo.getPhoneNumber());
        phoneEdit.setSelection(phoneEdit.length());

        wechatEdit.setText( memberInfo.getWXID());
        wechatEdit.setSelection(wechatEdit.length());

        birthYear = memberInfo.getBirthYear();
        birthMonth = memberInfo.getBirthMonth();
        birthDay = memberInfo.getBirthDay();

        // When year or month is 0 the birth row stays blank. When shown, it uses the age stored on
        // the member rather than one computed here.
        if (birthYear != 0 && birthMonth != 0)
            birthText.setText(getResources().getString(R.string.birth_format, birthYear, birthMonth, memberInfo.getAge()));

        // A height or weight of 0 or less leaves the string empty, so the picker opens from its
        // default and the save sends an empty value.
        if (memberInfo.getHeight() > 0)
        {
            height = memberInfo.getHeight() + "";
            heightText.setText(height);
        }

        if (memberInfo.getWeight() > 0)
        {
            weight = memberInfo.getWeight() + "";
            weightText.setText(weight);
        }

        sex = memberInfo.getSex();
        if(sex == 2) {
            sexIcon.setImageResource(R.drawable.female);
            sexText.setText(R.string.female);
        }else{
            sex = 1;
            sexIcon.setImageResource(R.drawable.male);
            sexText.setText(R.string.male);
        }
        addressEdit.setText(memberInfo.getAddress());
        addressEdit.setSelection(addressEdit.length());

        remarkEdit.setText(memberInfo.getRemark());
        remarkEdit.setSelection(remarkEdit.length());
    }

    private void bindListeners() {
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title back arrow sends a synthetic back key down through onKeyDown, so it is
                // handled the same way as the hardware back key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The save button is enabled exactly while the name is non-empty; the other fields
                // are optional.
                if (!TextUtils.isEmpty(s.toString()))
                {
                    ivRight.setEnabled(true);
                }
                else
                {
                    ivRight.setEnabled(false);
                }
            }
        });

        // Groups the phone number as "xxx xxxx xxxx" while typing and deleting
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count == 1 means one character was typed. When the text reaches 4 characters,
                // "1234" becomes "123 4" with the cursor at 5. When it reaches 9, "123 45678"
                // becomes "123 4567 8", which gives 3-4-4 groups.
                if (count == 1)
                {
                    if (s.length() == 4)
                    {
                        phoneEdit.setText(s.subSequence(0, 3) + " " + s.charAt(3));
                        phoneEdit.setSelection(5);
                    }

                    if (s.length() == 9)
                    {
                        phoneEdit.setText(s.subSequence(0, 8) + " " + s.charAt(8));
                        phoneEdit.setSelection(10);
                    }
                }
                else if (count == 0)
                {
                    if (s.length() == 4)
                    {
                        // setText fires this watcher again with count equal to the whole new
                        // length (3, 5, 8 or 10), so neither branch runs twice. Pastes of several
                        // characters skip the formatting.
                        phoneEdit.setText(s.subSequence(0, s.length() - 1));
                        phoneEdit.setSelection(3);
                    }

                    if (s.length() == 9)
                    {
                        phoneEdit.setText(s.subSequence(0, s.length() - 1));
                        phoneEdit.setSelection(8);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Tapping anywhere on a row focuses its edit field and opens the keyboard after a delay.
        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nameEdit.requestFocus();
                AppUtils.showKeyboardDelayed(nameEdit);
            }
        });

        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneEdit.requestFocus();
                AppUtils.showKeyboardDelayed(phoneEdit);
            }
        });

        wechatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wechatEdit.requestFocus();
                AppUtils.showKeyboardDelayed(wechatEdit);
            }
        });

        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addressEdit.requestFocus();
                AppUtils.showKeyboardDelayed(addressEdit);
            }
        });

        remarkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remarkEdit.requestFocus();
                AppUtils.showKeyboardDelayed(remarkEdit);
            }
        });

        avatarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is made on each tap and kept in avatarPopup so the click listener
                // can dismiss it. Both flags are whether an avatar exists now.
                avatarPopup = new AvatarPopupWindow2(AddMemberActivity.this, null != avatarPic, avatarPic != null, avatarClickListener);
                avatarPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        sexLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                  // Flips between 1 and 2 and updates the icon and label to match.
                  if (sex == 1) {
                      sex = 2;
                      sexIcon.setImageResource(R.drawable.female);
                      sexText.setText(R.string.female);
                  } else if (sex == 2) {
                      sex = 1;
                      sexIcon.setImageResource(R.drawable.male);
                      sexText.setText(R.string.male);
                  }
            }
        });

        birthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the picker on the stored date, which is zeros when unset.
                birthPicker.setDate(birthYear, birthMonth, birthDay);
                birthPicker.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        heightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Seeds the wheel with the current height string, empty when unset, before showing
                // it.
                heightPicker.setSelected(height, 135);
                heightPicker.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        weightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The weight wheel is seeded from the current weight string in the same way.
                weightPicker.setSelected(weight, 64);
                weightPicker.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });


        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form text is read only at save time. Spaces added by the phone formatter are
                // stripped, so "123 4567 8" is sent as "12345678".
                memberName = nameEdit.getText().toString();
                phone = phoneEdit.getText().toString().replace(" ", "");
                wechatId = wechatEdit.getText().toString();
                address = addressEdit.getText().toString();
                remark = remarkEdit.getText().toString();

                // This dialog stays open through the avatar upload. It is dismissed in
                // saveMember's callback or on upload failure.
                progressDialog = AppUtils.showProgressDialog(context, getString(R.string.loading_default_text), false);

                // When an avatar is set, the upload (or reuse of its path) has to finish first,
                // because saveMember reads faceUrl.
                if(avatarPic != null)
                    uploadAvatarThenSave();
                else
                    saveMember();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        // Assigned last, but avatarLayout's listener reads the field only at click time, so the
        // popup always gets this listener.
        avatarClickListener = getAvatarClickListener();
    }

    /**
     * Posts the collected fields to the add or edit endpoint. Success sets RESULT_OK and closes
     * the screen.
     */
    private void saveMember() {
        final Long timestamp = AppUtils.getCurrentTime();

        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("userid", "" + userId);
        paramMap.put("timestamp", "" + timestamp);
        // The token is signed from the user id and this same timestamp, and both are sent with it.
        paramMap.put("token", SignUtils.signWithUserSecret(userId, timestamp));
        // Free-text fields go through EncodeUtils; phone, height, weight and the numeric fields
        // are sent raw.
        paramMap.put("membername", EncodeUtils.encode(memberName) );
        paramMap.put("birthyear", "" + birthYear);
        paramMap.put("birthmonth", "" + birthMonth);
        paramMap.put("birthday", "" + birthDay);
        paramMap.put("sex", "" + sex);
        paramMap.put("height", height);
        paramMap.put("weight", weight);
        // "_120" is removed from the face value before sending, and the full-size viewer in the
        // avatar popup does the same.
        paramMap.put("face", faceUrl.replace("_120", ""));
        paramMap.put("phone", phone);
        paramMap.put("wxid", EncodeUtils.encode(wechatId) );
        paramMap.put("address", EncodeUtils.encode(address));
        paramMap.put("remark", EncodeUtils.encode(remark) );
        String  url = "MCAddMember.ashx";
        if (editMode == 1)
        {
            // memberid is added only for a positive id, so an edit without a known member posts no
            // id.
            if (memberId > 0)
                paramMap.put("memberid", "" + memberId);
            url = "MCEditMember.ashx";
        }


        HttpUtils.post(context, url, paramMap, new RequestCallback() {
            @Override
            public void onResponse(String result) {
                try
                {
                    // The progress dialog is dismissed first, whatever the outcome.
                    AppUtils.dismissDialogSafely(progressDialog, AddMemberActivity.this);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // -999 marks a body that could not be parsed. optInt falls back to 1, so JSON
                // without a "code" counts as success.
                int code = -999;
                String des = "";
                try
                {
                    JSONObject json = new JSONObject(result);
                    code = json.optInt("code", 1);
                    des = json.optString("des");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Any positive code closes the screen. A server message is still toasted, so
                // success and failure texts from the server both appear.
                if (code > 0)
                {
                    AddMemberActivity.this.setResult(RESULT_OK);
                    AddMemberActivity.this.finish();
                }

                if (!TextUtils.isEmpty(des))
                {
                    ToastUtils.show(des);
                }

                // Only an unparseable body shows the generic service error; a code of 0 or below
                // just keeps the screen open.
                if (code == -999)
                {
                    ToastUtils.show(R.string.service_error);
                }
            }
        });
    }

    /**
     * Asks for confirmation before deleting. Only the positive button calls deleteMember, and both
     * buttons close the dialog.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder dialogBuilder = AppUtils.createAlertDialogBuilder(context);

        dialogBuilder.setMessage(R.string.notice_go_on_delete).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteMember();
            }
        }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Posts the member id to the delete endpoint with the same signed token scheme, and no
     * progress dialog is shown.
     */
    private void deleteMember() {
        final Long timestamp = AppUtils.getCurrentTime();

        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("userid", "" + userId);
        paramMap.put("timestamp", "" + timestamp);
        paramMap.put("token", SignUtils.signWithUserSecret(userId, timestamp));
        paramMap.put("memberid", "" + memberId);

        HttpUtils.post(context, "MCDelMember.ashx", paramMap, new RequestCallback() {
            @Override
            public void onResponse(String result) {
                // Parsing follows the save callback: -999 when unparseable, and 1 when "code" is
                // absent.
                int code = -999;
                String des = "";
                try
                {
                    JSONObject json = new JSONObject(result);
                    code = json.optInt("code", 1);
                    des = json.optString("des");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (code > 0)
                {
                    Intent intent = new Intent();
                    // The "res_code" extra of 1 lets the calling screen tell a deletion apart from
                    // a plain save, since both return RESULT_OK.
                    intent.putExtra("res_code", 1);
                    AddMemberActivity.this.setResult(RESULT_OK, intent);
                    AddMemberActivity.this.finish();
                }

                if (!TextUtils.isEmpty(des))
                {
                    ToastUtils.show(des);
                }

                if (code == -999)
                {
                    ToastUtils.show(R.string.service_error);
                }
            }
        });
    }

    /**
     * Works out faceUrl and then calls saveMember. An avatar with flag 0 reuses its path, and any
     * other avatar is compressed and uploaded first.
     */
    private void uploadAvatarThenSave() {
        if (avatarPic.getUrlOrFile() == 0)
        {
            faceUrl = avatarPic.getPath();
            saveMember();
        }
        else
        {
            // The local file is decoded at a sampled size and compressed to JPEG in memory, with
            // the quality taken from AppUtils.getPicPress.
            Bitmap bitmap = BitmapUtils.decodeSampledBitmap(avatarPic.getPath());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, AppUtils.getPicPress(MyApplication.getInstance().getApplicationContext()), baos);
            byte[] data = baos.toByteArray();
            // The object key is a nonce built from the user id with ".jpg" appended, and the
            // upload token comes from SignUtils.getShortenedSetting.
            String key = SignUtils.createNonce(userId) + ".jpg";
            uploadManager.put(data, key, SignUtils.getShortenedSetting(context), new UpCompletionHandler() {
                @Override
                public void complete(String uploadedKey, ResponseInfo responseInfo, JSONObject jsonObject) {
                    if (responseInfo.isOK())
                    {
                        // The stored face is the uploaded key returned by the upload manager, not
                        // a full address.
                        faceUrl = uploadedKey;
                        saveMember();
                    }
                    else
                    {
                        // On failure the error is shown and the progress dialog is dismissed. The
                        // member is not saved, so the screen stays open for another try.
                        ToastUtils.show(responseInfo.error);
                        try
                        {
                            AppUtils.dismissDialogSafely(progressDialog, AddMemberActivity.this);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }, null);
        }
    }
}
