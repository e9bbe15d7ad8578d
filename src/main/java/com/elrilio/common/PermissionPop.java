/*
 * Provides the explanation view shown before a permission request and keeps the user's answer per
 * permission type in the "remind" SharedPreferences. setType fills the title from the Type and the
 * description from the caller, and installs the listener that the agree and cancel buttons notify.
 * A tap first calls the listener, then stores 1 for agree or 2 for cancel under that type's key.
 * isSuccess reads the key back, defaulting to 0, and maps it to AgreeType. IPermissionUtils uses
 * isSuccess to decide whether to show this view at all.
 */
package com.elrilio.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

public class PermissionPop extends FrameLayout {

    private AppCompatTextView mTitle, mContent, mAgree, mCancel;
    String titleTxt = "", contentTxt = "";
    private Type mType;
    /**
     * These are the values stored per type; a missing key reads as 0, which isSuccess treats as no
     * answer yet.
     */
    private final int agree = 1, disagree = 2;
    private SharedPreferences sp;
    /**
     * Set by setType, which must run before either button can be tapped.
     */
    private PermissionListener mPermissionListener;


    public PermissionPop(Context context) {
        this(context, null);
    }

    public PermissionPop(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PermissionPop(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Same file name as IPermissionUtils.resetLocationSP, so both work on the same keys.
        sp = context.getSharedPreferences("remind", Context.MODE_PRIVATE);
        // attachToRoot is true, so the layout's children become children of this view and initView
        // can find them.
        LayoutInflater.from(context).inflate(R.layout.pop_permission_layout, this, true);
        initView();
    }


    protected void initView() {
        mTitle = findViewById(R.id.tv_permission_title);
        mContent = findViewById(R.id.tv_permission_desc);
        mAgree = findViewById(R.id.tv_success_permission);
        mCancel = findViewById(R.id.tv_cancel_permission);
        mAgree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the answer is stored, so if it throws, the tap is not
                // remembered.
                mPermissionListener.success(mType);
                updateSp(agree);
            }
        });
        mCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPermissionListener.cancel();
                updateSp(disagree);
            }
        });
    }

    /**
     * Listener and type are stored first because the click handlers read them; the title comes
     * from the type, the description from the caller.
     */
    public void setType(Type type, String content, PermissionListener permissionListener) {
        mPermissionListener = permissionListener;
        mType = type;
        contentTxt = content;
        switch (type) {
            case Location:
                titleTxt = "定位权限";
                update();
                break;
            case Camera:
                titleTxt = "相机权限";
                update();
                break;
            case Storage:
                titleTxt = "存储权限";
                update();
                break;
            case Phone:
                titleTxt = "手机状态";
                update();
                break;
            case CallLog:
                titleTxt = "通讯录权限";
                update();
                break;
            case RecordAudio:
                titleTxt = "麦克风权限";
                update();
                break;
            // Every Type currently has a case; a type without one would leave the view showing its
            // previous texts.
            default:
                break;
        }
    }


    /**
     * Looks views up again only when a reference is null.
     */
    private void update() {
        if (mTitle == null)
            mTitle = findViewById(R.id.tv_permission_title);
        if (mContent == null)
            mContent = findViewById(R.id.tv_permission_desc);
        mTitle.setText(titleTxt);
        mContent.setText(contentTxt);
    }

    /**
     * Keys must match those in isSuccess; for example, cancel on a Camera dialog writes 2 under
     * camera, which isSuccess later returns as DisAgree.
     */
    private void updateSp(int answer) {
        SharedPreferences.Editor edit = sp.edit();
        switch (mType) {
            case Location:
                edit.putInt("location", answer);
                edit.apply();
                break;
            case Camera:
                edit.putInt("camera", answer);
                edit.apply();
                break;
            case Storage:
                edit.putInt("storage", answer);
                edit.apply();
                break;
            case Phone:
                edit.putInt("phone", answer);
                edit.apply();
                break;
            case CallLog:
                edit.putInt("CallLog", answer);
                edit.apply();
                break;
            case RecordAudio:
                edit.putInt("RecordAudio", answer);
                edit.apply();
                break;
        }
    }

    /**
     * Reads the stored answer for the type, defaulting to 0; 1 maps to Agree, 2 to DisAgree, and
     * anything else, including 0, to Unselected.
     */
    public AgreeType isSuccess(Type type) {
        int answer = 0;

        switch (type) {
            case Location:
                answer = sp.getInt("location", 0);
                break;
            case Camera:
                answer = sp.getInt("camera", 0);
                break;
            case Storage:
                answer = sp.getInt("storage", 0);
                break;
            case Phone:
                answer = sp.getInt("phone", 0);
                break;
            case CallLog:
                answer = sp.getInt("CallLog", 0);
                break;
            case RecordAudio:
                answer = sp.getInt("RecordAudio", 0);
                break;
        }


        if (answer == agree)
            return AgreeType.Agree;
        else if (answer == disagree)
            return AgreeType.DisAgree;
        else return AgreeType.Unselected;
    }

    /**
     * Package-private, so IPermissionUtils can switch on it from the same package.
     */
    enum AgreeType {
        Agree, DisAgree, Unselected
    }

    public enum Type {
        Location, Camera, Storage, Phone, CallLog, RecordAudio
    }

    /**
     * In IPermissionUtils, success dismisses the dialog and makes the system request, and cancel
     * reports failure.
     */
    interface PermissionListener {
        void success(Type type);

        void cancel();
    }
}
