package com.ixtatia.dashcamng.android.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.dialog.toast.ToastManager;
import com.ixtatia.dashcamng.android.network.HttpHelper;
import com.ixtatia.dashcamng.android.preferences.SettingPreferences;
import com.ixtatia.dashcamng.android.receiver.WifiStateReceiver;
import com.ixtatia.dashcamng.android.util.AppUtils;
import com.ixtatia.dashcamng.android.util.DashCamClient;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.view.bar.ButtonRow;
import com.ixtatia.dashcamng.android.view.bar.DropdownRow;
import com.ixtatia.dashcamng.android.view.bar.DualButtonRow;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the first-time setup screen. It shows the device's Wi-Fi access point password, allows
 * editing it and choosing the band and language, and sends them to the device. It finishes with
 * RESULT_OK on success, RESULT_CANCELED when Wi-Fi is lost, or 1090 after a double back press.
 */
public class InitialSetupActivity extends FragmentActivity {

    /**
     * Tag
     */
    private final String logTag = getClass().getSimpleName();

    /**
     * Wi-Fi 비밀번호 최소 글자 수
     */
    private static Integer minPasswordLength = 10;
    /**
     * Wi-Fi 비밀번호 최대 글자 수
     */
    private static Integer maxPasswordLength = 20;

    /**
     * Control of Wi-Fi and store data
     */
    private DashCamClient dashCamClient;

    /**
     * Manage saved settings for app
     */
    private SettingPreferences settingsStore;

    // Specified Special Chars
    private final int[] specialCharCodes = {0x20, 0x21, 0x23, 0x24, 0x25, 0x28, 0x29, 0x2b, 0x2c, 0x2d, 0x2e, 0x2f, 0x3a, 0x3b, 0x3d, 0x3f, 0x40, 0x5b, 0x5d, 0x5e, 0x5f, 0x60, 0x7b, 0x7c, 0x7d, 0x7e};

    /**
     * Layout Root view
     */
    private View rootView;

    // UI Components
    /**
     * Scroll Layout for adjusting Apply button when soft keyboard appears
     */
    private ScrollView scrollView;
    /**
     * Password Input view
     */
    private AppCompatEditText passwordField;
    /**
     * Copy / Edit Button
     */
    private DualButtonRow passwordToggle;
    /**
     * Apply Button
     */
    private ButtonRow applyButton;
    /**
     * Frequency Menu
     */
    private DropdownRow frequencyMenu;
    /**
     * Language Menu
     */
    private DropdownRow languageMenu;
    /**
     * progress view for apply
     */
    private View progressView;
    /**
     * progress background view for apply
     */
    private View progressBackground;

    // Resources and States
    /**
     * Saved SSID
     */
    private String savedSsid;
    /**
     * Saved Wi-Fi Band Speed
     */
    private Integer wifiBand;
    /**
     * Saved Language setting
     */
    private Integer language;
    /**
     * Saved Wi-Fi Password
     */
    private String password;
    /**
     * Manage SoftInputMethod
     */
    private InputMethodManager inputMethodManager;
    /**
     * Detect the time of back button pressed
     */
    private static long lastBackPressTime;
    /**
     * Listener to check keyboard appearing state
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Whether the password is being edited (keyboard shown)
     */
    private boolean keyboardShown = false;
    /**
     * Observe Wi-Fi related changes
     */
    private WifiStateReceiver wifiStateReceiver;
    /**
     * check if 5GHz Band speed is supported or not
     */
    private boolean is5GHzSupported = false;


    // Functional methods

    /**
     * Register Wi-Fi State Listener
     */
    private void registerWifiReceiver() {
        if (wifiStateReceiver == null)
            wifiStateReceiver = new WifiStateReceiver();

        wifiStateReceiver.setListener(new WifiStateReceiver.Listener() {
            @Override
            public void onConnected(){
                Logger.errorIf("onCheckWifiStatus", true);
            }

            @Override
            public void onReady() {
                Logger.errorIf("onNetworkOff", true);
                // Losing the network closes setup with RESULT_CANCELED. The connected and
                // other-SSID events only log.
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onDisconnected() {
                Logger.errorIf("onNotConnected", true);
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onConnectedOther() {
                Logger.errorIf("onCheckSsid", true);
            }
        });
        registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * Add Layout changing Listener
     *
     * @param rootView Layout root view
     */
    private void addKeyboardListener(final View rootView) {
        // The listener is built once and kept in a field, so removeKeyboardListener can remove the
        // same instance that was added.
        if (layoutListener == null) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect rect = new Rect();
                    rootView.getWindowVisibleDisplayFrame(rect);
                    int screenHeight = rootView.getRootView().getHeight();
                    int keypadHeight = screenHeight - (rect.bottom - rect.top);
                    boolean currentVisibility = keyboardShown;

                    Logger.debug("height :" + rootView.getRootView().getHeight());
                    Logger.debug("height diff :" + keypadHeight);
                    Logger.debug("height check :" + (rootView.getRootView().getHeight() * 0.15) + " // " + AppUtils.dpToPx(InitialSetupActivity.this, 200));
                    // The keyboard counts as shown when the part of the root view hidden below the
                    // visible frame is more than 15% of the root height. For example, with a 2000
                    // px root and a 1200 px visible frame, 800 > 300, so it is shown. The logged
                    // 200 dp value plays no part in the decision.
                    keyboardShown = keypadHeight > screenHeight * 0.15;

                    // updateEditMode runs only when the state changes, so repeated
                    // layout passes don't queue another delayed scroll.
                    if (currentVisibility != keyboardShown) {
                        updateEditMode(keyboardShown);
                    }

                }
            };
        }
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Remove listener when Activity is destroyed
     *
     * @param rootView : Layout root view
     */
    private void removeKeyboardListener(final View rootView) {
        // This is called from both onBackPressed and onDestroy with the same stored listener.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    // UI Controlling methods

    /**
     * Show / Hide Keyboard
     *
     * @param show : show or hide
     */
    private void toggleKeyboard(boolean show) {
        // InputMethodManager null 체크 및 키보드 표시
        if (inputMethodManager != null) {
            if (show) {
                inputMethodManager.showSoftInput(passwordField, 0);
            } else {
                inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
            }
        }
    }

    /**
     * Show scroll bottom part
     */
    private void scrollToBottom() {
        scrollView.fullScroll(ScrollView.FOCUS_DOWN); // Ensures view is scrolled fully
    }

    /**
     * Copy Password to clipboard
     *
     * @param withPopup : Toast popup visibility
     */
    private void copyPasswordToClipboard(boolean withPopup, String value) {
        // A null or empty value copies nothing and shows no toast.
        if (!TextUtils.isEmpty(value)) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("pw", value);
            clipboard.setPrimaryClip(clip);
            if (withPopup) {
                Toast.makeText(getApplication(), getString(R.string.popup_copy_to_clipboard), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Update settings Area depending on Keyboard appearing
     *
     * @param show : visibility of keyboard
     */
    private void updateEditMode(boolean show) {
        if (show) {
            passwordField.setCursorVisible(true);
            passwordToggle.setRightText(getString(R.string.btn_cancel));
            // The scroll runs after 200 ms rather than immediately, giving the resized layout time
            // to settle first.
            scrollView.postDelayed(this::scrollToBottom, 200);

        } else {
            passwordField.setCursorVisible(false);
            passwordToggle.setRightText(getString(R.string.btn_edit_password));
        }
    }

    /**
     * Check the password integrity with specific rules
     *
     * @param password : Password Text
     * @return Wi-Fi Password rules
     * [At least one Uppercase, Lowercase Character]
     * [At least one digit]
     * [At least one special char]
     * [Length should be equal or greater than 8 characters]
     */
    private boolean isPasswordValid(String password) {
        // The lookaheads require at least 8 characters and at least one uppercase letter, one
        // lowercase letter and one digit. They also require one of: a non-word character (this
        // includes space), an underscore, or an asterisk.
        String passwordPattern = "^(?=.{8,})(?=.*[A-Z])(?=.*[a-z])(?=.*[0-9])(?=.*\\W|.*[_]|.*[*]).*$";
        // 8글자 이상 대문자 소문자 숫자 특수문자 각각 1개씩 포함
        Pattern pattern = Pattern.compile(passwordPattern);
        Matcher matcher = pattern.matcher(password);
        Logger.debugTagged(logTag, "votmdnjem is valid : " + matcher.matches(), true);
        return matcher.matches();
    }

    // Component UI setups

    private void bindViews() {
        rootView = findViewById(R.id.root_view);
        findViewById(R.id.layout_button_area);
        scrollView = findViewById(R.id.scroll_view);
        passwordField = findViewById(R.id.et_ssid);
        AppCompatTextView passwordNotice = findViewById(R.id.tv_password_notice);
        progressView = findViewById(R.id.progress);
        progressBackground = findViewById(R.id.progress_background);
        ImageView iconView = findViewById(R.id.iv_wifi_status);

        iconView.setImageResource(R.drawable.common_symbol_green);
        setupPasswordToggle();  // Copy / Edit Password button setup
        setupApplyButton();     // Apply button setup
        addKeyboardListener(rootView); // Layout changing
        // Order matters here. loadSavedSettings sets settingsStore and wifiBand, which the
        // frequency and language menus read. setupApplyButton runs before setupPasswordInput
        // because the text watcher calls updateApplyButtonState on applyButton. passwordToggle
        // exists before the layout listener can call updateEditMode.
        loadSavedSettings();   // Load SSID, band and password
        setupPasswordInput();   // Password input setup
        setupFrequencyMenu();   // Frequency menu setup
        setupLanguageMenu();    // Language menu setup
    }

    /**
     * Copy / Edit Button event setting
     */
    private void setupPasswordToggle() {
        passwordToggle = new DualButtonRow(rootView, R.id.btn_view);
        passwordToggle.setLeftText(getString(R.string.btn_copy));
        passwordToggle.setRightText(getString(R.string.btn_edit_password));
        passwordToggle.setButtonListener(new DualButtonRow.OnButtonSelectedListener() {
            @Override
            public void onButtonSelected(boolean left) {

                if (left) {
                    copyPasswordToClipboard(true, passwordField.getText().toString());
                } else {
                    // keyboardShown is flipped before the keyboard is toggled. When the layout
                    // listener then sees the keyboard change, it finds no difference and does not
                    // call updateEditMode a second time.
                    keyboardShown = !keyboardShown;
                    focusPasswordField(keyboardShown);
                    updateEditMode(keyboardShown);
                    toggleKeyboard(keyboardShown);
                }

            }

        });
    }

    /**
     * Apply button event setting
     * <p> not enabled until the conditions are met
     * [Password Length is at least minPasswordLength]
     * [Password is compounded as the rules in isPasswordValid]
     */
    private void setupApplyButton() {
        applyButton = new ButtonRow(rootView, R.id.btn_apply_initial_setup);
        applyButton.setLabelText(getString(R.string.btn_accept));
        applyButton.setClickCallback(new ButtonRow.OnClickCallback() {
            @Override
            public void onClick() {
                // Temporarily hide soft input method and update views
                toggleKeyboard(false);
                applyButton.setButtonEnabled(false);
                showProgress(true);
                // The entered password is copied to the clipboard without a toast before it is
                // sent.
                copyPasswordToClipboard(false, passwordField.getText().toString());

                Logger.debug("band : " + wifiBand);
                Logger.debug("language : " + language);

                // This is a three-step chain: setInitialWifi, then applyWifiSettings, then
                // applyWifiChanges, each started only after the previous step succeeds. A failure
                // in any step re-enables the apply button through updateApplyButtonState.
                dashCamClient.setInitialWifi(savedSsid, passwordField.getText().toString(), language, wifiBand, new HttpHelper.ResponseCallback() {
                    @Override
                    public void onError(String message) {
                        showProgress(false);
                        ToastManager.create(InitialSetupActivity.this, getString(R.string.save_failed)).show();
                        updateApplyButtonState();
                        // Settings failed case
                    }

                    @Override
                    public void onSuccess(String message) {
                        // Settings are applied case
                        dashCamClient.applyWifiSettings(new HttpHelper.ResponseCallback() {
                            @Override
                            public void onError(String message) {
                                showProgress(false);
                                ToastManager.create(InitialSetupActivity.this, getString(R.string.save_failed)).show();
                                updateApplyButtonState();
                                // Settings failed case
                            }

                            @Override
                            public void onSuccess(String message) {
                                // Settings are applied case
                                ToastManager.create(InitialSetupActivity.this, getString(R.string.save_success_reboot)).show();
                                dashCamClient.applyWifiChanges(new HttpHelper.ResponseCallback() {
                                    private void finishWithSuccess() {
                                        // 작업 완료 후 처리
                                        showProgress(false);
                                        setResult(RESULT_OK);
                                        finish();         // Quit menu and return to main Screen
                                    }

                                    @Override
                                    public void onError(String message) {
                                        // Settings failed case
                                        showProgress(false);
                                        ToastManager.create(InitialSetupActivity.this, getString(R.string.save_failed)).show();
                                        updateApplyButtonState();
                                    }

                                    @Override
                                    public void onSuccess(String message) {
                                        // The progress view stays visible for 7000 ms after the
                                        // last step succeeds, then the screen closes with
                                        // RESULT_OK.
                                        new Handler().postDelayed(() ->finishWithSuccess(), 7000L);
                                    }
                                });
                            }
                        });
                    }
                });

            }
        });
        // Disabled until the text watcher finds a valid password.
        applyButton.setButtonEnabled(false);
    }

    /**
     * Frequency menu event setting
     */
    private void setupFrequencyMenu() {

        int selectedCountryNo = settingsStore.getIntWithDefault("country", -1);
        // For country 4, or when the phone reports no 5 GHz support, band 0 is forced and the menu
        // is hidden below.
        if ( 4 == selectedCountryNo || !is5GHzSupported ) {
            wifiBand = 0;
        }

        //Set frequency
        String[] frequencies = {getString(R.string.band_speed_01), getString(R.string.band_speed_02)};
        frequencyMenu = new DropdownRow(rootView, R.id.menu_frequency, this);
        frequencyMenu.setTitle(getString(R.string.wifi_band_speed));
        frequencyMenu.setListId(R.id.recycler_view_frequency);
        frequencyMenu.setToggleListener();
        // wifiBand indexes a two-element array, so it must be 0 or 1 here. The stored
        // "wifi_ap_band" value is used as is unless the override above applied.
        frequencyMenu.setValue(frequencies[wifiBand]);
        frequencyMenu.setOptions(getApplicationContext(),frequencies, (index, value) -> {
            // The selected dropdown index itself becomes the band value sent in setInitialWifi.
            wifiBand = index;
        });

        // Band selection is hidden for country 4 or when 5GHz is not supported
        if (4 == selectedCountryNo || !is5GHzSupported ) {
            frequencyMenu.getContainer().setVisibility(View.GONE);
        }

    }

    /**
     * Language menu event setting
     */
    private void setupLanguageMenu() {
        // The stored value, default 4, indexes the list below, so it must lie between 0 and 12.
        // The position in the list is the number sent to the device, so reordering the names
        // changes what each index means.
        language = settingsStore.getIntWithDefault("language", 4);
        String[] languages = {"English", "Chinese(simple)", "Czech", "French", "German", "Italian", "Japanese", "Korean", "Dutch", "Norwegian", "Russian", "Spanish", "Swedish"};
        languageMenu = new DropdownRow(rootView, R.id.menu_language, this);
        languageMenu.setTitle(getString(R.string.language));
        languageMenu.setListId(R.id.recycler_view_language);
        languageMenu.setToggleListener();
        languageMenu.setValue(languages[language]);
        languageMenu.setOptions(getApplicationContext(),languages, (index, value) -> {
            language = index;
        });
    }

    /**
     * Load Settings from shared preferences
     */
    private void loadSavedSettings() {
        dashCamClient = DashCamClient.getInstance(getApplicationContext());
        settingsStore = dashCamClient.getSettings();
        savedSsid = settingsStore.getString("wifi_ap_ssid");
        wifiBand = settingsStore.getInt("wifi_ap_band");

        // Get actual password from the device
        dashCamClient.getWifiApPassword(new HttpHelper.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // The device response is trimmed before it is shown. The cursor is placed at the
                // end of the text the input filters let through.
                password = response.trim();
                passwordField.setText(password);
                passwordField.setSelection(passwordField.length());
            }

            @Override
            public void onError(String errorMessage) {
                // On error, whatever password is already held is shown. It can still be null on
                // first load, so the selection is set only when it isn't.
                passwordField.setText(password);
                if( password !=null)
                    passwordField.setSelection(password.length());
            }
        });
    }

    private void setupPasswordInput() {
        // The character filter runs before the 20-character LengthFilter, so disallowed characters
        // are dropped before the length is counted.
        passwordField.setFilters(createPasswordFilters(maxPasswordLength, true));

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateApplyButtonState();
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    toggleKeyboard(false);
                    passwordField.clearFocus();
                    // Done commits the edited text as the confirmed password, so a later cancel
                    // won't revert it.
                    password = passwordField.getText().toString();
                    return true;
                }
                return false;
            }
        });
        passwordField.setCursorVisible(false);
    }

    /**
     * Show progress for getting Wi-Fi items
     *
     * @param visible : visibility
     */
    private void showProgress(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        progressBackground.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Focus the password field, or unfocus it and restore the saved password
     *
     * @param show          Focus or unfocus
     */
    private void focusPasswordField(final boolean show) {
        if (show) {
            passwordField.requestFocus();
            passwordField.setSelection(passwordField.length()); // Move cursor to end
        } else {
            // Clearing focus drops unconfirmed edits by restoring the last confirmed password.
            // That password comes from the device, or from the last IME Done.
            passwordField.clearFocus(); // Cancel focus and set the original password
            if (!passwordField.getText().toString().equals(password)) {
                passwordField.setText(password);
            }
        }
    }

    // Enables the apply button only for a valid password
    public void updateApplyButtonState() {
        applyButton.setButtonEnabled(false);
        // The length check (10) is tighter than the regex's 8, so 8- or 9-character passwords stay
        // rejected. For example, "Abcdefgh1!" has 10 characters and passes both checks.
        boolean isPasswordValid = passwordField.getText().length() >= minPasswordLength && isPasswordValid(passwordField.getText().toString());
        applyButton.setButtonEnabled(isPasswordValid);
    }

    /**
     * Create  filters for the password
     *
     * @param maxLength     : maximum text length
     * @param rejectSpace : Rejecting the white space
     * @return String filter
     */
    public InputFilter[] createPasswordFilters(final int maxLength, final boolean rejectSpace) {
        return new InputFilter[]{
                new InputFilter() {
                    private boolean isAllowedChar(char c) {
                        // Character.isLetterOrDigit accepts any Unicode letter or digit, not only
                        // ASCII ones.
                        if (Character.isLetterOrDigit(c)) {
                            return true; // Acceptable English or digit
                        }
                        for (int specialChar : specialCharCodes) {
                            // When rejectSpace is true, a space is refused even though it also
                            // appears in specialCharCodes.
                            if (c == ' ' && rejectSpace) {
                                break;
                            }
                            if (c == specialChar) {
                                return true; // Acceptable specified special char
                            }
                        }
                        return false;
                    }

                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        StringBuilder filtered = new StringBuilder(end - start);
                        boolean allValid = true;

                        for (int i = start; i < end; i++) {
                            char c = source.charAt(i);
                            if (isAllowedChar(c)) {
                                filtered.append(c);
                            } else {
                                allValid = false;
                            }
                        }

                        // Returning null keeps the input unchanged. Otherwise only the allowed
                        // characters are inserted. For example, typing "a b" with rejectSpace set
                        // inserts "ab".
                        if (allValid) {
                            return null;  // Accept the change if all chars are valid
                        } else {
                            // If original CharSequence has spans, reapply them
                            if (source instanceof Spanned) {
                                SpannableString sp = new SpannableString(filtered);
                                TextUtils.copySpansFrom((Spanned) source, start, filtered.length(), null, sp, 0);
                                return sp;
                            } else {
                                return filtered;
                            }
                        }
                    }
                },
                new InputFilter.LengthFilter(maxLength)  // Length filter
        };
    }

    @Override
    public void onBackPressed() {

        // A second back press within 2000 ms of the previous one finishes with result code 1090.
        // Otherwise only a toast appears. lastBackPressTime is static, so it is shared across
        // instances of this activity.
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            // 특정 결과 코드와 함께 종료된 경우
            setResult(1090); // RESULT_CODE 값 설정
            finish();
            // 안전하게 리스너 제거
            removeKeyboardListener(rootView);
        } else {
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        }
        // The timestamp is updated on every press, including the one that exits.
        lastBackPressTime = System.currentTimeMillis();
    }

    // Activity Lifecycle options
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // This must be set before bindViews, because setupFrequencyMenu reads it to decide
            // whether band 0 is forced and the menu hidden.
            is5GHzSupported = wifiManager.is5GHzBandSupported();
        }
        Logger.debug("isSupport5GHzBandSpeed : " + is5GHzSupported);

        setContentView(R.layout.activity_initial_setup);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        bindViews();

        registerWifiReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate has already registered the receiver. This guard avoids registering a second one
        // while the field is set.
        if (wifiStateReceiver == null)
            registerWifiReceiver();
    }

    @Override
    protected void onDestroy() {


        Logger.debugTagged("DashCamNg", "openMode destroyed ", true);
        super.onDestroy();
        removeKeyboardListener(rootView);
        // Only an instance registered here is unregistered. The field is then cleared so onResume
        // would register a fresh receiver.
        if(wifiStateReceiver!=null){
            unregisterReceiver(wifiStateReceiver);
        }
        wifiStateReceiver = null;
    }
}
