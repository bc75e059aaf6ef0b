/*
 * Holds the records server's addresses and the account data as static state, and runs the account
 * form. loadAddresses builds the addresses and then calls reload. login builds the form, registers
 * this object with it and shows it, then polls until onSoftKey records a pressed button. It then
 * copies the fields into the profile and into the static email and phone.
 */
package com.jalrorel.game.yumsters;

import android.os.SystemClock;

/**
 * The records server's addresses and flags, and the account form. The addresses all start with
 * the setting HCOURL. login shows the form over the game and waits for one of its buttons.
 */
public final class MenuModel implements Ticker {
    public static String apiUrl;
    public static String statusUrl;
    public static String registerUrl;
    public static String scoreUrlBase;
    public static String language;
    public static String email = "";
    public static String phone = "";
    public static boolean online;
    public static boolean offlineCache;
    // true when the form's REGISTRATION button was used, false for LOGIN
    public static boolean registerChosen;
    public static final byte[] whitelistKey = new byte[]{};
    private MenuItem loginItem;
    private MenuItem registerItem;
    private MenuItem cancelItem;
    /**
     * volatile, so the polling loop in login sees the value that onSoftKey writes from the press's
     * own thread.
     */
    private volatile MenuItem chosen = null;

    /**
     * Without the setting the addresses stay null, and ServerApi makes no request.
     */
    public static void loadAddresses() {
        // A base of "B" gives "B/api", "B/status", "B/register" and "B/records?", the last one
        // ready for query parameters to be appended.
        String base = ConfigLoader.get("HCOURL");
        if (base != null) {
            apiUrl = base + "/api";
            statusUrl = base + "/status";
            registerUrl = base + "/register";
            scoreUrlBase = base + "/records?";
        }
        // Called even without HCOURL, so the language is always re-read.
        reload();
    }

    /**
     * Re-reads the language the server is told, after the translations changed.
     */
    public static void reload() {
        language = ConfigLoader.get("LANG_ID");
    }

    /**
     * The login and the plain password go into the current profile, the e-mail and phone into
     * this class. False when the form is cancelled, and then nothing changes.
     */
    public boolean login() {
        // The fields start from the current values: the profile's login and the static email and
        // phone. No initial text is passed for the password.
        WidgetContainer form = new WidgetContainer(ConfigLoader.get("UCRAFT"));
        TextFieldWidget loginField = new TextFieldWidget(ConfigLoader.get("U_LOGIN"), SaveProfile.current.login, 32, 0);
        TextFieldWidget passwordField = new TextFieldWidget(ConfigLoader.get("U_PASSWORD"), null, 32, 65536);
        TextFieldWidget emailField = new TextFieldWidget(ConfigLoader.get("U_EMAIL"), email, 64, 1);
        TextFieldWidget phoneField = new TextFieldWidget(ConfigLoader.get("U_PHONE"), phone, 20, 3);
        form.addWidget(loginField);
        form.addWidget(passwordField);
        form.addWidget(emailField);
        form.addWidget(phoneField);
        // Positions 0, 1 and 2 set the order of the buttons; the second argument is each button's
        // kind.
        loginItem = new MenuItem(ConfigLoader.get("LOGIN"), 4, 0);
        registerItem = new MenuItem(ConfigLoader.get("REGISTRATION"), 1, 1);
        cancelItem = new MenuItem(ConfigLoader.get("CANCEL"), 3, 2);
        form.addItem(loginItem);
        form.addItem(registerItem);
        form.addItem(cancelItem);
        // Registers this object so that its onSoftKey, which ends the wait below, receives the
        // pressed button.
        form.setTicker(this);
        form.setListener(this);
        Main.setDisplayable(form);
        // Blocks the calling thread, checking every 20 ms until onSoftKey sets chosen;
        // ItemClickListener delivers the press on a thread of its own.
        while (chosen == null) {
            SystemClock.sleep(20L);
        }
        Main.setDisplayable(null);
        // Cancel returns before any assignment, so the profile, email, phone and registerChosen
        // keep their old values.
        if (chosen == cancelItem) {
            return false;
        }
        registerChosen = chosen == registerItem;
        SaveProfile.current.login = loginField.getText();
        SaveProfile.current.password = passwordField.getText();
        email = emailField.getText();
        phone = phoneField.getText();
        return true;
    }

    @Override
    public void onSoftKey(MenuItem item) {
        // The only write to chosen; any button of the form ends the wait.
        chosen = item;
    }

    /**
     * Called on every edit of a field; the fields are read once a button is pressed.
     */
    public void onWidgetChanged(UiWidget widget) {
    }
}
