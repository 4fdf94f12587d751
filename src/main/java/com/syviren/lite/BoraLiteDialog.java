/*
 * Builds and caches four modal panels (license info, play mode, license renewal, exit
 * confirmation) on top of the TV activity and hands every user choice back through
 * IDialogCallback. Each getter creates its dialog once, wires listeners, and on later calls only
 * refreshes the displayed values from the shared UserLicense. Navigation between panels goes
 * through switchDialog, which hides the panel shown last, so only one is visible at a time.
 * License timestamps are read as seconds and shown as dates in the Asia/Seoul zone. The exit panel
 * also shows a zero-padded count of days left before expiry.
 */
package com.syviren.lite;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import b00li.license.UserLicense;
import b00li.util.DateUtils;
import b00li.widget.CustomDialog;

import com.torrozo.lite.R;

import java.util.Date;
import java.util.TimeZone;

public class BoraLiteDialog {
    private BoraLiteTVActivity _activity;
    /**
     * _current is the dialog most recently shown through switchDialog and is the one hidden on the
     * next switch.
     */
    private CustomDialog _licenseDialog, _playModelDialog, _renewDialog, _exitDialog, _current;
    private UserLicense _license;
    private IDialogCallback _iDialogCallback;
    // for license show
    private TextView tv_expire_value, tv_cid_value, tv_activate_value, tv_mac_value, tv_version_value;
    private Button info_btn_renew, btn_play_switch;
    // for play model
    private RadioButton radio_800li, radio_sys;
    private RadioGroup rg_play_model;
    // for renew
    private EditText et_no;
    private Button btn_cancel, renew_btn_renew, renew_btn_cancel;
    // for exit
    private TextView tv_left_day;
    private Button btn_exit;

    /**
     * Only stores references; no dialog is built until its getter is first called.
     */
    public BoraLiteDialog(BoraLiteTVActivity activity, UserLicense license, IDialogCallback dialogCallback) {
        _activity = activity;
        _license = license;
        _iDialogCallback = dialogCallback;
    }

    /**
     * Builds the license info dialog on the first call only, but refreshes every text field from
     * _license on each call, so calling it again after the license changes shows current values.
     */
    public CustomDialog getLicenseDialog() {
        if (_licenseDialog == null) {
            _licenseDialog = new CustomDialog(_activity, R.layout.user_license_info, false, true,
                    (int)_activity.getResources().getDimension(R.dimen.user_license_info_dialog_width),
                    (int)_activity.getResources().getDimension(R.dimen.user_license_info_dialog_height));

            _licenseDialog.noDIM = true;
            ViewGroup container = (ViewGroup) _licenseDialog.getContentView();

            tv_cid_value = (TextView) container.findViewById(R.id.tv_cid_value);
            tv_activate_value = (TextView) container.findViewById(R.id.tv_activate_value);
            tv_expire_value = (TextView) container.findViewById(R.id.tv_expire_value);
            tv_mac_value = (TextView) container.findViewById(R.id.tv_mac_value);
            tv_version_value = (TextView) container.findViewById(R.id.tv_version_value);

            info_btn_renew = (Button) container.findViewById(R.id.btn_renew);
            btn_play_switch = (Button) container.findViewById(R.id.btn_play_switch);

            // Replaces this panel with the renew panel via switchDialog instead of stacking a
            // second dialog on top.
            info_btn_renew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchDialog(getRenewDialog());
                }
            });

            btn_play_switch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchDialog(getPlayModelDialog());
                }
            });

            // Puts D-pad focus on the renew button each time the panel appears.
            _licenseDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if(info_btn_renew != null) {
                        info_btn_renew.requestFocus();
                    }
                }
            });

            // Cancelling, for example with the back key, notifies the owner; the other three
            // dialogs report cancellation the same way.
            _licenseDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(_iDialogCallback != null){
                        _iDialogCallback.onDialogHide();
                    }
                }
            });
        }

        if(tv_expire_value != null && _license != null){
            // Expiry is stored in seconds, so it is scaled to milliseconds before formatting;
            // 1700000000 becomes 1700000000000 ms.
            String expire = DateUtils.timeStampToDate(_license.getExpiredTime() * 1000L, "yyyy-MM-dd",
                    TimeZone.getTimeZone("Asia/Seoul"));
            tv_expire_value.setText(expire);
        }

        // With no license the fields keep whatever text they last had.
        if(_license != null) {
            String uid = _license.getUID();
            String mac = _license.getUserMac();
            long createTime = _license.getCreateTime();

            if (tv_cid_value != null) {
                tv_cid_value.setText(uid);
            }

            if (tv_activate_value != null) {
                tv_activate_value.setText(DateUtils.timeStampToDate(createTime * 1000L, "yyyy-MM-dd",
                        TimeZone.getTimeZone("Asia/Seoul")));
            }

            if (tv_mac_value != null) {
                tv_mac_value.setText(mac);
            }

            if (tv_version_value != null) {
                tv_version_value.setText(_activity.getAppVersion());
            }
        }

        return _licenseDialog;
    }

    /**
     * Builds the play mode panel once; on every call it moves focus to the radio for the
     * activity's current mode.
     */
    public CustomDialog getPlayModelDialog(){
        if (_playModelDialog == null) {
            _playModelDialog = new CustomDialog(_activity, R.layout.play_model_panel, false, true,
                    (int)_activity.getResources().getDimension(R.dimen.user_license_info_dialog_width),
                    (int)_activity.getResources().getDimension(R.dimen.user_license_info_dialog_height));

            ViewGroup container = (ViewGroup) _playModelDialog.getContentView();

            rg_play_model = (RadioGroup) container.findViewById(R.id.rg_play_model);

            radio_sys = (RadioButton) container.findViewById(R.id.radio_sys);
            // Focus drives the selection: moving D-pad focus onto a radio checks it and reports
            // the mode at once with no confirm step, and losing focus unchecks it, so only the
            // focused radio stays checked.
            radio_sys.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if(b) {
                        radio_sys.setChecked(true);
                        if(_iDialogCallback != null) {
                            // true selects the traditional (system) mode; the other radio reports
                            // false.
                            _iDialogCallback.onPlayModelSwitch(true);
                        }
                    } else {
                        radio_sys.setChecked(false);
                    }
                }
            });
            radio_800li = (RadioButton) container.findViewById(R.id.radio_800li);
            radio_800li.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if(b) {
                        radio_800li.setChecked(true);
                        if(_iDialogCallback != null) {
                            _iDialogCallback.onPlayModelSwitch(false);
                        }
                    } else {
                        radio_800li.setChecked(false);
                    }
                }
            });

            _playModelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(_iDialogCallback != null){
                        _iDialogCallback.onDialogHide();
                    }
                }
            });
        }

        // Focusing the radio that matches the current mode also checks it through its focus
        // listener, so the panel opens on the active mode.
        if(_activity.isTraditionModel()){
            radio_sys.requestFocus();
        }else{
            radio_800li.requestFocus();
        }

        return _playModelDialog;
    }

    /**
     * Builds the renewal panel once; unlike the other getters it refreshes nothing on later calls.
     */
    public CustomDialog getRenewDialog(){
        if(_renewDialog == null){
            _renewDialog = new CustomDialog(_activity, R.layout.user_activate_panel, false, true,
                    (int)_activity.getResources().getDimension(R.dimen.user_license_info_dialog_width),
                    (int)_activity.getResources().getDimension(R.dimen.user_license_info_dialog_height));

            ViewGroup container = (ViewGroup) _renewDialog.getContentView();

            et_no = (EditText) container.findViewById(R.id.et_no);
            renew_btn_renew = (Button) container.findViewById(R.id.btn_renew);
            renew_btn_cancel = (Button) container.findViewById(R.id.btn_cancel);

            _renewDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if(et_no != null){
                        et_no.requestFocus();
                    }
                }
            });

            renew_btn_renew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Surrounding spaces are trimmed, but an empty string is still passed on;
                    // checking the number is left to the callback.
                    String no = et_no.getText().toString().trim();

                    if(_iDialogCallback != null){
                        _iDialogCallback.onRenewActivate(no);
                    }
                }
            });

            renew_btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding is not a cancel, so onDialogHide is not fired here, and _current
                    // still refers to this dialog.
                    if(_renewDialog != null){
                        _renewDialog.hide();
                    }
                }
            });

            _renewDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(_iDialogCallback != null){
                        _iDialogCallback.onDialogHide();
                    }
                }
            });
        }

        return _renewDialog;
    }

    /**
     * Builds the exit panel once and recomputes the days-left label on every call.
     */
    public CustomDialog getExitDialog(){
        if(_exitDialog == null){
            _exitDialog = new CustomDialog(_activity, R.layout.exit_dialog, false, true,
                    (int)_activity.getResources().getDimension(R.dimen.user_exit_dialog_width),
                    (int)_activity.getResources().getDimension(R.dimen.user_exit_dialog_height));

            ViewGroup container = (ViewGroup) _exitDialog.getContentView();

            tv_left_day = (TextView) container.findViewById(R.id.tv_left_day);
            btn_exit = (Button) container.findViewById(R.id.btn_exit);
            btn_cancel = (Button) container.findViewById(R.id.btn_cancel);

            // Exiting is delegated entirely to the owner; this class does not close itself here.
            btn_exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(_iDialogCallback != null){
                        _iDialogCallback.onSystemExit();
                    }
                }
            });

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _exitDialog.hide();
                }
            });

            _exitDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if(btn_exit != null){
                        btn_exit.requestFocus();
                    }
                }
            });

            _exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(_iDialogCallback != null){
                        _iDialogCallback.onDialogHide();
                    }
                }
            });
        }

        if(_license != null){
            // Expiry seconds are scaled to milliseconds for Date.
            Date expireDate = new Date(_license.getExpiredTime() * 1000L);
            int cal = _leftDayCalcUpdate(expireDate);
            // Only a positive count replaces _leftDay, so once expiry has passed the label keeps
            // the last positive value computed, or 0 if none was.
            if(cal > 0) _leftDay = cal;

            // Padded to at least three digits: 7 becomes "007", while 1234 stays "1234".
            String leftDay = toTextN(_leftDay, 3);

            if(tv_left_day != null){
                tv_left_day.setText(leftDay);
            }
        }

        return _exitDialog;
    }

    /**
     * Last positive days-left value seen by getExitDialog; starts at 0.
     */
    private int _leftDay = 0;

    private String toTextN(int value, int width){
        String val = Integer.toString(value);
        while(val.length() < width) val = "0" + val;
        return val;
    }

    /**
     * Returns whole days from the reference time to expirationDate, truncated toward zero, so it
     * is 0 or negative once expiry is reached.
     */
    public int _leftDayCalcUpdate(Date expirationDate){
        if(_license == null) return 0;

        int leftDay = 0;

        Date serverDate = null;

        // A server time of 0 means none is known, so the device clock is used instead; a nonzero
        // server time is used as milliseconds directly, unlike the second-based expiry.
        if(_license.getServerTime() == 0){
            serverDate = new Date();
        }else{
            serverDate = new Date(_license.getServerTime());
        }

        Log.v("BoraLiteDialog", "serverTimeStamp=" + _license.getServerTime());
        // 86,400,000 ms per day; integer division drops the remainder, so 36 hours left gives 1.
        leftDay = (int) ((expirationDate.getTime() - serverDate.getTime())/(24 * 60 * 60 * 1000));

        return leftDay;
    }

    /**
     * The previous panel is hidden rather than dismissed, so its cached instance can be shown
     * again later; dialog must not be null.
     */
    public void switchDialog(CustomDialog dialog){
        if(_current != null){
            _current.hide();
        }

        dialog.show();

        _current = dialog;
    }

    /**
     * Dismisses only the dialogs that were actually built, then drops the activity reference.
     */
    public void destroy(){
        if(_licenseDialog != null){
            _licenseDialog.dismiss();
        }

        if(_playModelDialog != null){
            _playModelDialog.dismiss();
        }

        if(_renewDialog != null){
            _renewDialog.dismiss();
        }

        if(_exitDialog != null){
            _exitDialog.dismiss();
        }

        if(_activity != null){
            _activity = null;
        }
    }

    /**
     * Receives user actions from the panels; the owner decides what each one does.
     */
    public interface IDialogCallback {
        void onPlayModelSwitch(boolean isTrad);
        void onRenewActivate(String no);
        void onSystemExit();
        void onDialogHide();
    }
}
