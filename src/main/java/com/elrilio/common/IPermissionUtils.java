/*
 * Asks for Android runtime permissions only after the user has answered an in-app explanation
 * dialog, and remembers that answer. Each getPermission overload builds a fresh PermissionPop and
 * reads the stored answer for the given Type. Depending on that answer, it makes the system
 * request through PermissionsUtil, reports failure at once, or shows the PermissionPop inside a
 * Dialog and requests only after its agree button is tapped. The overloads differ in how they
 * report the outcome: one React Native Callback for every outcome, separate success and error
 * Callbacks, or the PermissionCallback interface. resetLocationSP clears the stored location
 * answer in the same preferences file PermissionPop uses.
 */
package com.elrilio.common;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.github.dfqin.grantor.PermissionListener;
import com.github.dfqin.grantor.PermissionsUtil;

public class IPermissionUtils {
    /**
     * Replaced on every getPermission call, so each call reads the stored answer through a new
     * view.
     */
    private PermissionPop mPop;
    /**
     * Also replaced per call; the dialog listeners read this field when they dismiss, not a value
     * captured at creation.
     */
    private Dialog dialog;
    /**
     * Used to build the view and the Dialog, and in the dialog paths cast to Activity for the
     * system request.
     */
    private Context mContext;

    public IPermissionUtils(Context context) {
        this.mContext = context;
    }

    /**
     * One of these two methods reports the outcome of each request made through the
     * PermissionCallback overload.
     */
    public interface PermissionCallback {

        void permissionDenied();

        void permissionGranted();

    }

    /**
     * Permission groups handed to the system request; each is paired with a PermissionPop.Type
     * whose stored answer decides whether the request is made.
     */
    public static String[] RECORD_AUDIO_PERMISSION = {Manifest.permission.RECORD_AUDIO};      //录音
    public static String[] STORAGE_PERMISSION = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};                                        //存储
    public static String[] CAMERA_PERMISSION = {Manifest.permission.CAMERA};                      //相机
    public static String[] PHONE_PERMISSION = {Manifest.permission.CALL_PHONE,Manifest.permission.READ_PHONE_STATE};         //手机状态
    public static String[] CALL_LOG = {Manifest.permission.READ_CALL_LOG};                        //通讯记录
    /**
     * Coarse and fine location are asked for together in one system request.
     */
    public static String[] LOCATION_PERMISSION = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};                                          //定位
    public static String[] READ_CONTACTS_PERMISSION = {Manifest.permission.READ_CONTACTS};        //读取联系人

    /**
     * 存储权限
     *
     * @param desc            提示框文字
     * @param callback        权限回调
     */
    public void getStorage(String desc, PermissionCallback callback) {
        // Goes through the PermissionCallback overload, so the caller learns granted or denied,
        // not just that the request finished.
        getPermission(STORAGE_PERMISSION, PermissionPop.Type.Storage, desc, callback);
    }

    /**
     * 相机权限
     *
     * @param desc            提示框文字
     * @param callback        权限回调
     */
    public void getCamera(String desc, PermissionCallback callback) {
        // Same path as getStorage, with the camera group and the Camera type.
        getPermission(CAMERA_PERMISSION, PermissionPop.Type.Camera, desc, callback);
    }

    /**
     * @param permissions     权限数组
     * @param type            权限类型
     * @param desc            提示框文字
     * @param callback        回调（授权与否都会调用）
     */
    public void getPermission(final String[] permissions, final PermissionPop.Type type,
                              final String desc, final Callback callback) {
        // Its constructor opens the "remind" preferences that isSuccess reads below.
        mPop = new PermissionPop(mContext);
        PermissionPop.AgreeType agreeType = mPop.isSuccess(type);
        switch (agreeType) {
            // In this overload a stored agree answer invokes the callback without asking the
            // system, so the callback carries no grant result.
            case Agree:
                callback.invoke();
                break;
            case DisAgree:
                callback.invoke();
                break;
            case Unselected:
                // setType must run before show so that the buttons have a listener to call.
                dialog = new Dialog(mContext);
                mPop.setType(type, desc, new PermissionPop.PermissionListener() {
                    @Override
                    public void success(PermissionPop.Type type) {
                        // Dismissing, unlike cancelling, does not fire the cancel listener set
                        // below, so the callback runs only once on this path.
                        dialog.dismiss();
                        try {
                            // A non-Activity context makes this cast throw ClassCastException,
                            // which the catch rethrows from the click handler; PermissionPop then
                            // never stores the agree answer.
                            Activity activity = (Activity) mContext;
                            if (activity != null) {
                                PermissionsUtil.requestPermission(activity, new PermissionListener() {
                                    @Override
                                    public void permissionGranted(@NonNull String[] permissions) {
                                        callback.invoke();
                                    }

                                    @Override
                                    public void permissionDenied(@NonNull String[] permissions) {
                                        callback.invoke();
                                    }
                                }, permissions);
                            }
                        } catch (Exception e) {
                            throw new JSApplicationIllegalArgumentException(
                                    "不能打开Activity : " + e.getMessage());
                        }
                    }

                    @Override
                    public void cancel() {
                        // PermissionPop stores the disagree answer after this returns, so later
                        // calls for this type skip the dialog and go straight to the callback.
                        callback.invoke();
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(mPop);
                // Back or a touch outside closes the dialog unanswered; nothing is stored.
                dialog.setOnCancelListener(d -> callback.invoke());
                dialog.show();

                break;
        }
    }

    /**
     * @param permissions     权限数组
     * @param type            权限类型
     * @param desc            提示框文字
     * @param successCallback 成功回调
     * @param errorCallback   失败回调
     */
    public void getPermission(final String[] permissions, final PermissionPop.Type type,
                              final String desc, final Callback successCallback, final Callback errorCallback) {
        mPop = new PermissionPop(mContext);
        PermissionPop.AgreeType agreeType = mPop.isSuccess(type);
        switch (agreeType) {
            // Agree was a tap on the dialog's agree button; the system is asked again each time.
            case Agree:
                // Unlike the dialog path, this request takes the Context directly, with no
                // Activity cast.
                PermissionsUtil.requestPermission(mContext, new PermissionListener() {
                    @Override
                    public void permissionGranted(@NonNull String[] permissions) {
                        successCallback.invoke();
                    }

                    @Override
                    public void permissionDenied(@NonNull String[] permissions) {
                        errorCallback.invoke();
                    }
                }, permissions);
                break;
            // A stored disagree ends here; only clearing the stored key brings the dialog back, as
            // resetLocationSP does for location.
            case DisAgree:
                errorCallback.invoke();
                break;
            case Unselected:
                dialog = new Dialog(mContext);
                mPop.setType(type, desc, new PermissionPop.PermissionListener() {
                    @Override
                    public void success(PermissionPop.Type type) {
                        dialog.dismiss();
                        try {
                            Activity activity = (Activity) mContext;
                            if (activity != null) {
                                PermissionsUtil.requestPermission(activity, new PermissionListener() {
                                    @Override
                                    public void permissionGranted(@NonNull String[] permissions) {
                                        successCallback.invoke();
                                    }

                                    @Override
                                    public void permissionDenied(@NonNull String[] permissions) {
                                        // The dialog answer was already stored as agree, so after
                                        // a system denial later calls ask the system again.
                                        errorCallback.invoke();
                                    }
                                }, permissions);
                            }
                        } catch (Exception e) {
                            throw new JSApplicationIllegalArgumentException(
                                    "不能打开Activity : " + e.getMessage());
                        }
                    }

                    @Override
                    public void cancel() {
                        errorCallback.invoke();
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(mPop);
                // As in the first overload, an unanswered dialog stores nothing, but here it
                // counts as failure.
                dialog.setOnCancelListener(d -> errorCallback.invoke());
                dialog.show();

                break;
        }
    }

    /**
     * Same flow as the two-Callback overload, reporting through the PermissionCallback methods;
     * getStorage and getCamera use this one.
     */
    public void getPermission(final String[] permissions, final PermissionPop.Type type,
                              final String desc, final PermissionCallback callback) {
        mPop = new PermissionPop(mContext);
        PermissionPop.AgreeType agreeType = mPop.isSuccess(type);
        switch (agreeType) {
            case Agree:
                PermissionsUtil.requestPermission(mContext, new PermissionListener() {
                    @Override
                    public void permissionGranted(@NonNull String[] permissions) {
                        callback.permissionGranted();
                    }

                    @Override
                    public void permissionDenied(@NonNull String[] permissions) {
                        callback.permissionDenied();
                    }
                }, permissions);
                break;
            case DisAgree:
                callback.permissionDenied();
                break;
            case Unselected:
                dialog = new Dialog(mContext);
                mPop.setType(type, desc, new PermissionPop.PermissionListener() {
                    @Override
                    public void success(PermissionPop.Type type) {
                        dialog.dismiss();
                        try {
                            Activity activity = (Activity) mContext;
                            if (activity != null) {
                                PermissionsUtil.requestPermission(activity, new PermissionListener() {
                                    @Override
                                    public void permissionGranted(@NonNull String[] permissions) {
                                        callback.permissionGranted();
                                    }

                                    @Override
                                    public void permissionDenied(@NonNull String[] permissions) {
                                        callback.permissionDenied();
                                    }
                                }, permissions);
                            }
                        } catch (Exception e) {
                            throw new JSApplicationIllegalArgumentException(
                                    "不能打开Activity : " + e.getMessage());
                        }
                    }

                    @Override
                    public void cancel() {
                        callback.permissionDenied();
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(mPop);
                // Only this overload blocks closing by an outside touch; Back still cancels, and
                // the listener below reports that as a denial.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(d -> callback.permissionDenied());
                dialog.show();

        }
    }

    /**
     * Writes 0 under the key PermissionPop uses for Location; isSuccess maps 0 to Unselected, so
     * the next location request shows the dialog again.
     */
    public void resetLocationSP(){
        SharedPreferences sp = mContext.getSharedPreferences("remind", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("location",0);
        edit.apply();
    }
}
