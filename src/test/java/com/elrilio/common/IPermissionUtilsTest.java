/*
 * Tests IPermissionUtils and PermissionPop under Robolectric by driving the explanation dialog
 * that a request opens. Each test calls one request method, then reads or clicks views in the
 * latest ShadowDialog. It then checks which callbacks ran and what answer was stored in the
 * "remind" shared preferences. The system's answer comes from the grantor stub, which reports
 * granted only for permissions the test granted beforehand on the application shadow.
 */
package com.elrilio.common;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.facebook.react.bridge.JSApplicationIllegalArgumentException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IPermissionUtilsTest {
    private Activity activity;
    private IPermissionUtils utils;
    /**
     * JUnit builds a new test instance for each test method, so this list starts empty every time
     * and keeps callback calls in their order.
     */
    private final List<String> answers = new ArrayList<>();
    private final IPermissionUtils.PermissionCallback callback = new IPermissionUtils.PermissionCallback() {
        @Override
        public void permissionDenied() {
            answers.add("denied");
        }

        @Override
        public void permissionGranted() {
            answers.add("granted");
        }
    };

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the dialogs the
        // utilities show have a live activity to attach to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        utils = new IPermissionUtils(activity);
    }

    /**
     * The tests read the stored answers here: 1 for agree and 2 for disagree, under one key per
     * type ("storage", "camera", "location", "phone", "CallLog", "RecordAudio").
     */
    private SharedPreferences remind() {
        return activity.getSharedPreferences("remind", Context.MODE_PRIVATE);
    }

    /**
     * This reads from the most recently shown dialog only. It fails with a NullPointerException if
     * no dialog was shown or the id is not in it.
     */
    private static String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void getStorageAgreeAsksTheSystemAndRemembersAgree() {
        // Both storage permissions are granted so the stub reports granted. Without them, clicking
        // agree would end in "denied".
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        utils.getStorage("保存图片", callback);
        assertEquals("存储权限", text(R.id.tv_permission_title));
        click(R.id.tv_success_permission);
        assertEquals(List.of("granted"), answers);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, remind().getInt("storage", 0));
    }

    @Test
    public void getCameraShowsPopAndRemembersCancelAsDenied() {
        utils.getCamera("扫描二维码", callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // This checks that the title view sits two levels below a PermissionPop in the dialog's
        // view tree.
        assertTrue(dialog.findViewById(R.id.tv_permission_title).getParent().getParent() instanceof PermissionPop);
        AppCompatTextView title = dialog.findViewById(R.id.tv_permission_title);
        AppCompatTextView desc = dialog.findViewById(R.id.tv_permission_desc);
        assertEquals("相机权限", title.getText().toString());
        assertEquals("扫描二维码", desc.getText().toString());
        click(R.id.tv_cancel_permission);
        assertFalse(dialog.isShowing());
        assertEquals(2, remind().getInt("camera", 0));
        assertEquals(List.of("denied"), answers);
    }

    @Test
    public void getPermissionKeepsEachTypesOwnTitleAndAnswer() {
        // Each row holds the pop type, its expected title and its preferences key. The keys differ
        // in case, so they are spelled out rather than derived.
        Object[][] types = {
                {PermissionPop.Type.Location, "定位权限", "location"},
                {PermissionPop.Type.Phone, "手机状态", "phone"},
                {PermissionPop.Type.CallLog, "通讯录权限", "CallLog"},
                {PermissionPop.Type.RecordAudio, "麦克风权限", "RecordAudio"},
        };
        for (Object[] type : types) {
            // CAMERA is passed for every type: only the pop type decides the title and key. The
            // cancel path never reaches the system check.
            utils.getPermission(new String[]{CAMERA}, (PermissionPop.Type) type[0], "说明", callback);
            assertEquals(type[1], text(R.id.tv_permission_title));
            // The dialog can't be dismissed by touching outside it, so an answer comes only from
            // its buttons.
            assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelableOnTouchOutside());
            click(R.id.tv_cancel_permission);
            assertEquals(2, remind().getInt((String) type[2], 0));
        }
        // One "denied" for each of the four rows.
        assertEquals(4, answers.size());
    }

    @Test
    public void reactNativeOneCallbackIsInvokedOnAgreeEvenWhenTheSystemDenies() {
        List<String> calls = new ArrayList<>();
        utils.getPermission(IPermissionUtils.RECORD_AUDIO_PERMISSION, PermissionPop.Type.RecordAudio, "录音",
                args -> calls.add("called"));
        click(R.id.tv_success_permission);
        assertEquals(List.of("called"), calls);
    }

    @Test
    public void reactNativeTwoCallbacksFollowTheSystemAnswer() {
        List<String> calls = new ArrayList<>();
        // Only CAMERA is granted, so the phone request below ends in the error callback.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        utils.getPermission(IPermissionUtils.CAMERA_PERMISSION, PermissionPop.Type.Camera, "拍照",
                args -> calls.add("success"), args -> calls.add("error"));
        click(R.id.tv_success_permission);
        utils.getPermission(IPermissionUtils.PHONE_PERMISSION, PermissionPop.Type.Phone, "拨号",
                args -> calls.add("success"), args -> calls.add("error"));
        click(R.id.tv_success_permission);
        // Asked again, each remembered agree goes to the system once more.
        utils.getPermission(IPermissionUtils.CAMERA_PERMISSION, PermissionPop.Type.Camera, "拍照",
                args -> calls.add("success"), args -> calls.add("error"));
        utils.getPermission(IPermissionUtils.PHONE_PERMISSION, PermissionPop.Type.Phone, "拨号",
                args -> calls.add("success"), args -> calls.add("error"));
        // The last two entries come without any click: the stored agree skips the dialog, and the
        // stub answers as before.
        assertEquals(List.of("success", "error", "success", "error"), calls);
    }

    @Test
    public void resetLocationSpShowsTheLocationDialogAgain() {
        String[] location = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};
        utils.getPermission(location, PermissionPop.Type.Location, "附近门店", callback);
        Dialog first = ShadowDialog.getLatestDialog();
        click(R.id.tv_cancel_permission);
        // The second request then shows a dialog again instead of answering from the stored
        // cancel.
        utils.resetLocationSP();
        utils.getPermission(location, PermissionPop.Type.Location, "附近门店", callback);
        // assertNotSame shows that a new dialog was built, not that the first one was reused.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void agreeOnANonActivityContextRaisesJsException() {
        // An application context is not an Activity, so the agree click throws instead of calling
        // back.
        new IPermissionUtils(activity.getApplication()).getCamera("拍照", callback);
        JSApplicationIllegalArgumentException e = assertThrows(JSApplicationIllegalArgumentException.class,
                () -> click(R.id.tv_success_permission));
        assertTrue(e.getMessage().startsWith("不能打开Activity : "));
    }

    @Test
    public void rememberedAnswersAreGivenAtOnceByEveryOverload() {
        // apply() updates the in-memory preferences at once, so the requests below already see
        // camera as agree (1) and storage as disagree (2).
        remind().edit().putInt("camera", 1).putInt("storage", 2).apply();
        List<String> calls = new ArrayList<>();
        // A remembered agree asks the system, which holds no camera permission.
        utils.getCamera("拍照", callback);
        utils.getStorage("存储", callback);
        utils.getPermission(IPermissionUtils.STORAGE_PERMISSION, PermissionPop.Type.Storage, "存储",
                args -> calls.add("one"));
        utils.getPermission(IPermissionUtils.CAMERA_PERMISSION, PermissionPop.Type.Camera, "拍照",
                args -> calls.add("success"), args -> calls.add("error"));
        utils.getPermission(IPermissionUtils.STORAGE_PERMISSION, PermissionPop.Type.Storage, "存储",
                args -> calls.add("success"), args -> calls.add("error"));
        // Camera is denied by the system check; storage is denied by the stored disagree.
        assertEquals(List.of("denied", "denied"), answers);
        // The single-callback overload gives "one" even for a stored disagree. The two-callback
        // overload gives "error" for both the system denial and the stored disagree.
        assertEquals(List.of("one", "error", "error"), calls);
        // Null means no dialog was shown at all during this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void isSuccessReadsOnlyOneAndTwoAsAnswers() {
        PermissionPop pop = new PermissionPop(activity);
        // 3 is neither 1 nor 2, so it is read as no answer.
        remind().edit().putInt("location", 1).putInt("phone", 2).putInt("CallLog", 3).apply();
        assertEquals(PermissionPop.AgreeType.Agree, pop.isSuccess(PermissionPop.Type.Location));
        assertEquals(PermissionPop.AgreeType.DisAgree, pop.isSuccess(PermissionPop.Type.Phone));
        assertEquals(PermissionPop.AgreeType.Unselected, pop.isSuccess(PermissionPop.Type.CallLog));
        // A key that was never stored also reads as Unselected.
        assertEquals(PermissionPop.AgreeType.Unselected, pop.isSuccess(PermissionPop.Type.RecordAudio));

        // Because CallLog holds 3, the dialog is shown and no callback has run yet.
        utils.getPermission(IPermissionUtils.CALL_LOG, PermissionPop.Type.CallLog, "通话记录", callback);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(answers.isEmpty());
    }
}
