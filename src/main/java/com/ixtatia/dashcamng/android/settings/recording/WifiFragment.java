/*
 * Edits the dashcam's Wi-Fi access point name, password and band, and sends changes to the device.
 * initValues loads the saved SSID, a password-length placeholder and the band index from the
 * settings store, initViews asks the device for the real password, and initActions builds the band
 * dropdown and the apply button. Each edit in either text field or the dropdown runs
 * validateInputs, which enables the apply button only when both fields pass and something differs
 * from the saved values. saveSettings locks the form and hands off to WifiSaveCallback and
 * WifiSettingsCallback, which either unlock it or record the new saved values.
 */
package com.ixtatia.dashcamng.android.settings.recording;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.activity.TutorialActivity;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.network.HttpHelper;
import com.ixtatia.dashcamng.android.preferences.SettingPreferences;
import com.ixtatia.dashcamng.android.fragment.BaseFragment;
import com.ixtatia.dashcamng.android.session.AppState;
import com.ixtatia.dashcamng.android.view.bar.ButtonRow;
import com.ixtatia.dashcamng.android.view.bar.DropdownRow;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiFragment extends BaseFragment {
    private static Integer SSID_MAX_LENGTH = 27;
    private static Integer PASSWORD_MIN_LENGTH = 10;
    private static Integer PASSWORD_MAX_LENGTH = 20;
    final String logTag = WifiFragment.class.getSimpleName();
    /**
     * Besides letters and digits, only these characters survive the input filter; anything else,
     * such as '&' or '*', is dropped as it is typed.
     */
    private final int[] specialChars = new int[]{' ', '!', '#', '$', '%', '(', ')', '+', ',', '-', '.', '/', ':', ';', '=', '?', '@', '[', ']', '^', '_', '`', '{', '|', '}', '~'};
    AppCompatEditText ssidField;
    AppCompatEditText passwordField;
    ProgressBar progressBar;
    /**
     * The savedSsid, savedPassword and savedBand fields are the baseline that validateInputs and
     * updateApplyButtonState compare against; savedPassword stays null until the device returns
     * the password, and String.equals(null) is false, so until then any password text counts as a
     * change.
     */
    String savedSsid;
    String savedPassword;
    Integer savedBand;
    SettingPreferences wifiPreferences;
    private TextView ssidValidationText;
    private TextView passwordValidationText;
    private String savedPasswordLength;
    private String[] bandSpeedOptions;
    private RelativeLayout ssidLayout;
    /**
     * Holds -1 when the settings store has no country entry.
     */
    private int country;
    private RelativeLayout passwordLayout;
    private ButtonRow applyButton;
    private DropdownRow bandSpeedMenu;

    /**
     * Both fields are passed because the soft keyboard may have been opened from either one.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(ssidField.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        }
    }

    /**
     * When saving is true the button sends the form to the device; otherwise it opens
     * TutorialActivity with the extra "tutorial" set to 1. The click is ignored while the button
     * is disabled.
     */
    private void setupApplyButton(boolean saving) {
        applyButton = new ButtonRow(rootView, R.id.btn_apply_wifi_setting);
        applyButton.setLabelText(getLocalizedString(saving ? R.string.btn_apply : R.string.txt_connect_to_dashcam));
        applyButton.setClickCallback(() -> {
            if (applyButton.isButtonEnabled()) {
                if (saving) {
                    saveSettings();
                } else {
                    Intent intent = new Intent(getContext(), TutorialActivity.class);
                    intent.putExtra("tutorial", 1);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Must run after initValues, because it indexes bandSpeedOptions with savedBand, which
     * therefore has to be 0 or 1 or the array access throws.
     */
    private void setupBandSpeedMenu() {
        bandSpeedOptions = new String[]{
                getLocalizedString(R.string.band_speed_01),
                getLocalizedString(R.string.band_speed_02)
        };
        bandSpeedMenu = new DropdownRow(rootView, R.id.menu_band_speed, getContext());
        bandSpeedMenu.setTitle(getLocalizedString(R.string.wifi_band_speed));
        bandSpeedMenu.setToggleListener();
        // Picking a band revalidates the whole form, so changing only the band can enable the
        // apply button.
        bandSpeedMenu.setOptions(getContext(), bandSpeedOptions, (index, value) -> validateInputs());
        bandSpeedMenu.setValue(bandSpeedOptions[savedBand]);
    }

    /**
     * Each lookahead checks one rule over the whole string, so order does not matter: "Abcdefgh1!"
     * passes, while "abcdefgh12" fails for lack of an uppercase letter. \W excludes '_', so '_' is
     * accepted as a symbol separately.
     */
    private boolean isValidPassword(final String password) {
        String regex = "^(?=.{8,})" +     // at least 8 characters
                "(?=.*[A-Z])" +    // at least one uppercase letter
                "(?=.*[a-z])" +    // at least one lowercase letter
                "(?=.*[0-9])" +    // at least one digit
                "(?=.*\\W|.*[_])" + // at least one symbols character
                ".*$";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(password);
        Logger.debugTagged(logTag, "votmdnjem is valid : " + matcher.matches(), true);
        return matcher.matches();
    }

    /**
     * Only dims and locks the inputs; the apply button is handled by its callers.
     */
    final void setFormEnabled(boolean enabled) {
        ssidLayout.setAlpha(enabled ? fullAlpha : halfAlpha);
        passwordLayout.setAlpha(enabled ? fullAlpha : halfAlpha);
        passwordField.setEnabled(enabled);
        ssidField.setEnabled(enabled);
        bandSpeedMenu.setRowEnabled(enabled);
        updateTextColors(enabled);
    }

    private void setupInputListeners() {
        ssidField.setFilters(createInputFilters(SSID_MAX_LENGTH, false));
        passwordField.setFilters(createInputFilters(PASSWORD_MAX_LENGTH, true));
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateInputs();
            }
        });
        ssidField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateInputs();
            }
        });
    }

    private void updateTextColors(boolean enabled) {
        passwordField.setTextColor(getResources().getColor(R.color.white));
        passwordField.setTextColor(getResources().getColor(enabled ? R.color.white : R.color.status_title));
        ssidField.setTextColor(getResources().getColor(enabled ? R.color.white : R.color.status_title));
    }

    /**
     * Unlike validateInputs, this checks only for differences and not validity. Right after a
     * successful save all three values equal the saved ones, so the button turns off.
     */
    final void updateApplyButtonState() {
        boolean enable = (savedBand != bandSpeedMenu.getSelectedIndex())
                || (!Objects.requireNonNull(ssidField.getText()).toString().equals(savedSsid))
                || (!Objects.requireNonNull(passwordField.getText()).toString().equals(savedPassword));
        if (applyButton != null) {
            applyButton.setButtonEnabled(enable);
        }
    }

    @Override
    public void onStop() {
        Logger.debug("wifi fragment onStop");
        hideKeyboard();
        super.onStop();
    }

    @Override
    protected void initActions() {
        getMainActivity().setToolbarTitle(getLocalizedString(R.string.setting_btn_txt_wifi_title));
        setupBandSpeedMenu();
        // Device readiness decides both the button's role and whether the form can be edited, so a
        // device that is not ready gets a dimmed form and a button that opens the tutorial.
        setupApplyButton(getMainActivity().getDeviceState().isReady());
        setFormEnabled(getMainActivity().getDeviceState().isReady());
        setupInputListeners();
    }

    @Override
    protected void initValues() {
        // initValues reads ssidField and passwordField, so it relies on initViews having assigned
        // them.
        InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        wifiPreferences = dashCamClient.getSettings();
        savedSsid = wifiPreferences.getString("wifi_ap_ssid");
        savedPasswordLength = wifiPreferences.getString("wifi_ap_password_length");
        savedBand = wifiPreferences.getInt("wifi_ap_band");
        ssidField.setText(savedSsid);
        // When the dashcam is not ready, the field shows the stored length placeholder, a run of
        // 'a' characters. When it is ready, the real password comes from getWifiApPassword
        // instead.
        if (!AppState.getInstance().isReady()) {
            passwordField.setText(savedPasswordLength);
        }
        country = wifiPreferences.getIntWithDefault("country", -1);
        // the band selection is hidden for country code 4
        if (4 == country) {
            rootView.findViewById(R.id.menu_band_speed).setVisibility(View.GONE);
        }
    }

    @Override
    protected void initViews() {
        ViewGroup bandSpeedRow = rootView.findViewById(R.id.menu_band_speed);
        // getLayoutTransition returns null unless the row's layout defines one, so the layout file
        // must provide it.
        bandSpeedRow.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        dashCamClient.getWifiApPassword(new HttpHelper.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                // The trimmed device value becomes the baseline for change detection as well as
                // the field content.
                passwordField.setText(savedPassword = result.trim());
                // The comparison is skipped while no SSID has been loaded.
                if (!TextUtils.isEmpty(savedSsid)) {
                    updateApplyButtonState();
                }
            }

            @Override
            public void onError(String error) {

            }
        });

        ssidField = rootView.findViewById(R.id.et_ssid);
        passwordField = rootView.findViewById(R.id.et_votmdnjem);
        Typeface typeface = Typeface.createFromAsset(getMainActivity().getAssets(), "fonts/C063006T.TTF");
        ssidField.setTypeface(typeface);
        passwordField.setTypeface(typeface);
        ssidValidationText = rootView.findViewById(R.id.tv_ssid_validation);
        passwordValidationText = rootView.findViewById(R.id.tv_votmdnjem_validation);
        ssidLayout = rootView.findViewById(R.id.layout_ssid);
        passwordLayout = rootView.findViewById(R.id.layout_votmdnjem);
        progressBar = rootView.findViewById(R.id.progress);
        getMainActivity().setBackButtonVisible(true);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_wifi;
    }

    public void saveSettings() {
        hideKeyboard();
        // Locks the button, shows progress and disables the form until one of the callbacks
        // answers.
        applyButton.setButtonEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        setFormEnabled(false);
        // The index is captured so WifiSaveCallback can later record exactly the band that was
        // sent.
        int selectedIndex = bandSpeedMenu.getSelectedIndex();
        dashCamClient.setWifiAp(ssidField.getText().toString(), passwordField.getText().toString(), bandSpeedMenu.getSelectedIndex(), new WifiSaveCallback(this, selectedIndex));
    }

    /**
     * The button is switched off first and turned back on only if every check passes. For example,
     * an unchanged form with a valid 12-character password still leaves it off, because
     * isSomethingChanged is false.
     */
    public void validateInputs() {
        applyButton.setButtonEnabled(false);
        boolean ssidValid = true;
        if (Objects.requireNonNull(ssidField.getText()).length() < 1) {
            ssidValidationText.setVisibility(View.VISIBLE);
            ssidValidationText.setText(getLocalizedString(R.string.wrong_ssid_length));
            ssidValid = false;
        } else {
            ssidValidationText.setVisibility(View.GONE);
        }

        boolean isSomethingChanged = (savedBand != bandSpeedMenu.getSelectedIndex()) || !Objects.requireNonNull(passwordField.getText()).toString().equals(savedPassword) || !ssidField.getText().toString().equals(savedSsid);

        boolean passwordValid = true;
        // The length check runs before the regex, so 8- or 9-character passwords get the length
        // message even though the regex alone would accept 8.
        if (passwordField.getText().length() < PASSWORD_MIN_LENGTH) {
            passwordValidationText.setVisibility(View.VISIBLE);
            passwordValidationText.setText(getLocalizedString(R.string.wrong_password_length));
            passwordValid = false;
        } else if (isValidPassword(passwordField.getText().toString())) {
            passwordValidationText.setVisibility(View.GONE);
        } else {
            passwordValidationText.setVisibility(View.VISIBLE);
            passwordValidationText.setText(getLocalizedString(R.string.password_invalid));
            passwordValid = false;
        }
        applyButton.setButtonEnabled(ssidValid && passwordValid && isSomethingChanged);
    }

    /**
     * Two filters are returned, the character filter first and then LengthFilter. Android applies
     * them in array order, so dropped characters do not count toward the limit: 27 for the SSID
     * and 20 for the password.
     */
    public InputFilter[] createInputFilters(final int length, final boolean rejectSpace) {
        InputFilter[] result = new InputFilter[2];
        result[0] = new InputFilter() {
            private boolean isAllowedChar(char c) {
                boolean result = false;
                if (Character.isLetterOrDigit(c)) {
                    result = true;
                } else {
                    for (int specialChar : specialChars) {
                        // With rejectSpace set, a space leaves the loop while result is still
                        // false; without it, the space entry in specialChars accepts it.
                        if (c == ' ' && rejectSpace) {
                            break;
                        }
                        if (c == specialChar) {
                            result = true;
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning null tells Android to keep the typed text unchanged; otherwise the
                // cleaned copy replaces it, so pasting "ab&c" inserts "abc".
                boolean keepOriginal = true;
                StringBuilder sb = new StringBuilder(end - start);
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (isAllowedChar(c))
                        sb.append(c);
                    else
                        keepOriginal = false;
                }
                if (keepOriginal)
                    return null;
                else {
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(sb);
                        // The source's spans are carried over so styled or composing text keeps
                        // its formatting after characters are removed.
                        TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                        return sp;
                    } else {
                        return sb;
                    }
                }
            }

        };
        result[1] = new InputFilter.LengthFilter(length);
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This undoes the setBackButtonVisible(true) from initViews.
        getMainActivity().setBackButtonVisible(false);
    }
}
