/*
 * Lets the player bind an email address or username and a password to their profile, asking for
 * the old password only when the profile is already bound. onClick checks the inputs in order and,
 * when all pass, disables the form, shows a progress panel and calls ApiService.bindAccount. The
 * result comes back later through the EventBus to onEvent, which either restores the form with an
 * error toast or updates the local profile and closes the screen. Intent extras decide whether
 * pending WiGame tasks run on exit and whether the user may leave without submitting.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.Event;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.util.Codec;
import com.wiyun.game.model.entity.UserProfile;

/**
 * 输入绑定信息及新密码, 已绑定账号时需校验老密码
 */
public class AccountRetrieval extends Activity implements View.OnClickListener, EventListener {
    private EditText usernameInput;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private ViewGroup mainPanel;
    private View progressPanel;
    /**
     * Read from the "process_pending" extra; when true, WiGame.runPendingTasks is called just
     * before the screen closes, whether by a successful bind or by the skip button.
     */
    private boolean processPending;
    /**
     * When true the skip button is hidden and the back key is swallowed, so the user can only
     * leave by a successful submit.
     */
    private boolean forced;
    /**
     * Set only when forced mode consumes the first back-key press, so that the matching key-up is
     * consumed as a pair and nothing reacts to a lone release.
     */
    private boolean backKeyDown;

    private void registerEventListener() {
        EventBus.getInstance().addListener(this);
    }

    /**
     * Must run after setContentView because every view is looked up by id in the inflated layout,
     * and after forced is read because it decides the skip button's visibility.
     */
    private void initViews() {
        mainPanel = (ViewGroup) findViewById(ResourceLookup.getId("wy_ll_main_panel"));
        progressPanel = findViewById(ResourceLookup.getId("wy_ll_progress_panel"));

        usernameInput = (EditText) findViewById(ResourceLookup.getId("wy_et_username"));
        oldPasswordInput = (EditText) findViewById(ResourceLookup.getId("wy_et_old_password"));
        newPasswordInput = (EditText) findViewById(ResourceLookup.getId("wy_et_new_password"));
        confirmPasswordInput = (EditText) findViewById(ResourceLookup.getId("wy_et_confirm_password"));
        final UserProfile up = WiGame.getMyProfile();
        // The old-password field and its label are visible only for a bound profile; for an
        // unbound one the new-password label switches to a plain password label.
        oldPasswordInput.setVisibility(up.isBound() ? View.VISIBLE : View.GONE);
        TextView tv = (TextView) findViewById(ResourceLookup.getId("wy_tv_old_password"));
        tv.setVisibility(up.isBound() ? View.VISIBLE : View.GONE);
        tv = (TextView) findViewById(ResourceLookup.getId("wy_tv_new_password"));
        tv.setText(up.isBound() ? ResourceLookup.getString("wy_label_new_password_colon") : ResourceLookup.getString("wy_label_password_colon"));
        // The prefill prefers the email, uses the username only when there is no email, and leaves
        // the field empty when neither is set.
        if (!TextUtils.isEmpty(up.getEmail())) {
            usernameInput.setText(up.getEmail());
        } else if (!TextUtils.isEmpty(up.getUsername())) {
            usernameInput.setText(up.getUsername());
        }

        Button btn = (Button) findViewById(ResourceLookup.getId("wy_b_submit"));
        btn.setOnClickListener(this);
        btn = (Button) findViewById(ResourceLookup.getId("wy_b_skip"));
        btn.setOnClickListener(this);
        btn.setVisibility(forced ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onEvent(Event e) {
        // Only event type 20 is handled; any other type is ignored.
        switch (e.type) {
            case 20:
                if (e.failed) {
                    // Event may arrive off the UI thread, so view changes are posted to it.
                    this.runOnUiThread(new Runnable() {
                        public void run() {
                            progressPanel.setVisibility(View.INVISIBLE);
                            CommonUtils.enableViews(mainPanel);
                            Toast.makeText(AccountRetrieval.this, (String) e.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    final UserProfile up = WiGame.getMyProfile();
                    String s = usernameInput.getText().toString().trim();
                    final boolean email = s.indexOf('@') != -1;
                    if (email) {
                        up.setEmail(s);
                    } else {
                        up.setUsername(s);
                    }
                    up.setBound(true);
                    // Asks the server for fresh user info after the local profile has been marked
                    // bound.
                    ApiService.getUserInfo(WiGame.getMyId());
                    // Only a success runs the pending tasks and closes the screen; a failure leaves
                    // it open to try again.
                    if (processPending) WiGame.runPendingTasks();
                    AccountRetrieval.this.finish();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == ResourceLookup.getId("wy_b_submit")) {
            String s = usernameInput.getText().toString().trim();
            final boolean email = s.indexOf('@') != -1;
            final String oldPassword = oldPasswordInput.getText().toString();
            final String password = newPasswordInput.getText().toString();
            final String confirmPassword = confirmPasswordInput.getText().toString();

            // The checks run in this order and only the first failing one shows a toast, so an
            // invalid email hides a password mismatch; text without '@' is taken as a username and
            // gets no format check.
            if (TextUtils.isEmpty(s)) {
                Toast.makeText(this, ResourceLookup.getString("wy_toast_please_input_bound_info"), Toast.LENGTH_SHORT).show();
            } else if (email && !CommonUtils.isValidEmail(s)) {
                Toast.makeText(this, ResourceLookup.getString("wy_toast_email_is_invalid"), Toast.LENGTH_SHORT).show();
            } else if (WiGame.getMyProfile().isBound() && TextUtils.isEmpty(oldPassword)) {
                Toast.makeText(this, ResourceLookup.getString("wy_toast_old_password_cannot_be_empty"), Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, ResourceLookup.getString("wy_toast_new_password_cannot_be_empty"), Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(confirmPassword)) {
                Toast.makeText(this, ResourceLookup.getString("wy_toast_confirm_password_cannot_be_empty"), Toast.LENGTH_SHORT).show();
            } else if (!password.equals(confirmPassword)) {
                Toast.makeText(this, ResourceLookup.getString("wy_toast_two_passwords_not_match"), Toast.LENGTH_SHORT).show();
            } else {
                progressPanel.setVisibility(View.VISIBLE);
                CommonUtils.disableViews(mainPanel);
                // Exactly one of the first two arguments is non-null, chosen by the '@' test. Both
                // passwords are digested and encoded, not sent as typed; for an unbound profile
                // the hidden old-password field's text is digested too.
                ApiService.bindAccount(email ? s : null, email ? null : s,
                        Codec.encode(CommonUtils.digest(oldPassword)),
                        Codec.encode(CommonUtils.digest(password)));
            }
        } else if (id == ResourceLookup.getId("wy_b_skip")) {
            // Skipping honours processPending just as a successful bind does.
            if (processPending) WiGame.runPendingTasks();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Both extras default to false, so a plain launch gives a skippable screen that runs no
        // pending tasks.
        processPending = intent.getBooleanExtra("process_pending", false);
        forced = intent.getBooleanExtra("force", false);
        setRequestedOrientation(WiGame.requestedOrientation);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceLookup.getLayout("wy_activity_account_retrieval"));
        registerEventListener();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Unregisters so the bus does not deliver further events to this destroyed activity.
        EventBus.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat count 0 limits this to the first press; auto-repeated back events in forced mode
        // fall through to super.
        if (forced && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            backKeyDown = true;
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The key-up is consumed only if its key-down was consumed here; otherwise it goes to
        // super.
        if (forced && keyCode == KeyEvent.KEYCODE_BACK && backKeyDown) {
            backKeyDown = false;
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }
}
