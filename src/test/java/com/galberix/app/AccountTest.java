/*
 * Robolectric tests of the account flows, run against AppTest's stub server: registration with an
 * SMS OTP, login that forwards to the booking which launched it, forgotten password, profile menu,
 * mobile change, notification switch, about screen and the login chooser. Each test builds
 * activities, types into fields and clicks views, then runs the main looper with idleUntil until
 * the server's answers have been handled. Assertions check the app's side (Utils' stored login,
 * toasts, started intents) and the server's side (its Store and recorded requests). Robolectric
 * does not launch started activities, so OTP screens are built by hand from the intent the
 * previous screen started. The OTP itself is read from server.lastOtp. The server lives for the
 * whole class, so the tests use distinct mobile numbers to keep their users apart.
 */
package com.galberix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.galberix.app.activity.AboutUsActivity;
import com.galberix.app.activity.BookingConfirmActivityForEasy;
import com.galberix.app.activity.BookingConfirmActivityForJugnoo;
import com.galberix.app.activity.BookingConfirmActivityForMega;
import com.galberix.app.activity.FavouritePlacesActivity;
import com.galberix.app.activity.ForgotPasswordActivity;
import com.galberix.app.activity.LoginActivity;
import com.galberix.app.activity.LoginActivityNewFlow;
import com.galberix.app.activity.LoginManagerActivity;
import com.galberix.app.activity.OutStationConfirmBookingAndPaymentActivity;
import com.galberix.app.activity.OyeWebViewActivity;
import com.galberix.app.activity.ProfileActivity;
import com.galberix.app.activity.SettingsActivity;
import com.galberix.app.activity.ViewProfileActivityNewFlow;
import com.galberix.app.model.MyBookingOutstation;
import com.galberix.app.service.GCMRegistrationIntentService;
import com.galberix.app.utils.Utils;
import com.galberix.stubserver.Store;
import com.galberix.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class AccountTest extends AppTest {

    // ---------------------------------------------------------------- helpers

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the field passed validation, so the tests tell which field was refused by
     * null versus non-null.
     */
    private static CharSequence error(Activity a, int tilId) {
        return ((TextInputLayout) a.findViewById(tilId)).getError();
    }

    /**
     * The layer may be absent from a layout. isShown is true only when the layer and every
     * ancestor are visible.
     */
    private static boolean layerShown(Activity a) {
        View layer = a.findViewById(R.id.mobile_verification_layer_root);
        return layer != null && layer.isShown();
    }

    private static String layerMessage(Activity a) {
        return ((TextView) a.findViewById(R.id.mobile_verification_message_tv)).getText().toString();
    }

    /** A user the server already knows, as registration leaves one. */
    private static Store.User user(String mobile, String password) {
        // Only verified is set explicitly, so the user counts as confirmed. The token comes from
        // the store's own generator, so a test can compare it with the token the app keeps after
        // login.
        Store.User u = new Store.User();
        u.mobile = mobile;
        u.email = "u" + mobile + "@mail.example";
        u.password = password;
        u.name = "u" + mobile;
        u.authToken = server.store.token();
        u.verified = true;
        // The store is written under the server object's lock, because the stub server answers
        // requests on its own threads while the test runs.
        synchronized (server) {
            server.store.users.put(mobile, u);
        }
        return u;
    }

    /** The SMS_RECEIVED broadcast of a GSM SMS-DELIVER from an alphanumeric sender. */
    private static Intent sms(String sender, String body) {
        // Fields go in SMS-DELIVER order: service-centre info, first octet, sender address,
        // protocol id, coding scheme, timestamp, user data length, then the packed data.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                                    // no SMSC
        pdu.write(0x04);                                    // SMS-DELIVER
        byte[] from = septets(sender);
        // Example: "OYETXI" is 6 characters, 42 bits, and (42+3)/4 = 11 semi-octets, which is 10.5
        // rounded up. A reader then takes 6 octets, matching septets' (42+7)/8 = 6 bytes.
        pdu.write((sender.length() * 7 + 3) / 4);           // address length in semi-octets
        pdu.write(0xD0);                                    // alphanumeric address
        pdu.write(from, 0, from.length);
        pdu.write(0x00);                                    // PID
        pdu.write(0x00);                                    // DCS: GSM 7 bit
        // The timestamp field needs seven octets; nothing in these tests reads them back.
        byte[] scts = {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00};
        pdu.write(scts, 0, scts.length);
        // For 7-bit coding, the user data length counts septets, that is characters, not packed
        // bytes.
        pdu.write(body.length());
        byte[] ud = septets(body);
        pdu.write(ud, 0, ud.length);
        // The PDU array goes under "pdus" and the "format" is 3gpp, the extras the platform reads
        // when it turns an SMS_RECEIVED intent into messages.
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    /** GSM 7-bit packing (letters, digits and space have their ASCII codes in the default alphabet). */
    private static byte[] septets(String s) {
        // Bits are rounded up to whole bytes: 8 characters make 56 bits, so (56+7)/8 = 7 bytes.
        byte[] out = new byte[(s.length() * 7 + 7) / 8];
        for (int i = 0; i < s.length(); i++) {
            // Character i starts at bit i*7. The mask keeps it to one septet.
            int bit = i * 7, c = s.charAt(i) & 0x7F;
            // The septet's low part goes into byte bit/8, shifted by bit%8. The byte cast drops
            // whatever lands above bit 7.
            out[bit / 8] |= (byte) (c << (bit % 8));
            // A septet starting at offset o covers bits o..o+6, so it spills into the next byte
            // only when o > 1. Example: i=1 gives bit 7, so byte 0 gets only c's lowest bit at
            // position 7 and byte 1 gets c >> 1.
            if (bit % 8 > 1) out[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
        }
        return out;
    }

    @Test
    public void registerVerifiesTheOtpFromTheSmsAndLogsIn() {
        LoginActivityNewFlow a = Robolectric.buildActivity(LoginActivityNewFlow.class).setup().get();
        a.findViewById(R.id.register_view).performClick();

        // On the registration form, b_logout is the submit button. Submitting with every field
        // empty must flag the mobile field first.
        a.findViewById(R.id.b_logout).performClick();
        assertNotNull(error(a, R.id.input_layout_mobile));
        type(a, R.id.username, "Asha");
        type(a, R.id.mobile, "9800000022");
        type(a, R.id.email, "asha@mail");
        type(a, R.id.etPass, "secret1");
        // With the other fields filled, mobile now passes and the error moves to the email
        // "asha@mail".
        a.findViewById(R.id.b_logout).performClick();
        assertNull(error(a, R.id.input_layout_mobile));
        assertNotNull(error(a, R.id.input_layout_email));

        type(a, R.id.email, "asha@mail.example");
        a.findViewById(R.id.b_logout).performClick();
        idleUntil(() -> layerShown(a));
        // Exactly one register request arrives: the two refused submits above must not have
        // reached the server.
        assertEquals(1, server.requests().stream().filter(r -> r.path().equals("/api/user/register")).count());
        assertEquals("Asha", server.store.users.get("9800000022").name);
        assertInBody("/api/user/register", "password=secret1");

        // "0000" is expected to be refused. The wait ends when the layer shows its message.
        type(a, R.id.mobile_verification_otp_et, "0000");
        a.findViewById(R.id.mobile_verification_verify_btn).performClick();
        idleUntil(() -> !layerMessage(a).isEmpty());
        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.isUserLoggedIn(a));

        // Resend asks the server for another OTP. lastOtp below reads the newest one, so the SMS
        // carries the code now in force.
        a.findViewById(R.id.mobile_verification_resend_btn).performClick();
        idleUntil(() -> "An OTP has been sent to 9800000022".equals(ShadowToast.getTextOfLatestToast()));

        // The OTP arrives as a broadcast SMS, not typed. The screen finishing shows the app took
        // the code from the message and completed verification and login by itself.
        RuntimeEnvironment.getApplication().sendBroadcast(sms("OYETXI", "Your Galberix OTP is " + server.lastOtp("9800000022")));
        idleUntil(a::isFinishing);
        assertTrue(Utils.isUserLoggedIn(a));
        assertEquals("Asha", Utils.getUserName(a));
        assertEquals("9800000022", Utils.getUserMobile(a));
        assertTrue(server.store.users.get("9800000022").verified);
    }

    /** The last request to path was a POST that carried the credential in its body, not in its URL. */
    private static void assertInBody(String path, String credential) {
        // Only the newest request is checked. If nothing was sent to the path, the get throws an
        // index error.
        List<StubServer.Recorded> l = sent(path);
        assertEquals("POST", l.get(l.size() - 1).method());
        assertTrue(l.get(l.size() - 1).body().contains(credential));
    }

    /** Logs in on a LoginActivityNewFlow started with the launch intent; returns the screen. */
    private static LoginActivityNewFlow logIn(Intent launch, String login, String password) {
        // A fresh screen is built per attempt, so nothing typed or shown in an earlier attempt
        // carries over.
        LoginActivityNewFlow a = Robolectric.buildActivity(LoginActivityNewFlow.class, launch).setup().get();
        type(a, R.id.et_login_email, login);
        type(a, R.id.etPass_login, password);
        // Cleared so the wait below ends on this attempt's toast. Both the refused and the
        // accepted logins here must show one, or the wait times out.
        ShadowToast.reset();
        a.findViewById(R.id.btnLogin).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return a;
    }

    @Test
    public void loginGoesOnToTheBookingThatAskedForIt() {
        // One planted user logs in once per launch intent. Each intent carries one booking flag
        // plus the extras its booking screen should receive.
        Store.User u = user("9800000023", "secret23");
        Context ctx = RuntimeEnvironment.getApplication();
        Intent easy = new Intent(ctx, LoginActivityNewFlow.class).putExtra("LATITUDE", 12.97).putExtra("LONGITTUDE", 77.59)
                .putExtra("EASY_CITY", "3").putExtra("SOURCE_ADDRESS", "MG Road").putExtra("cab_eta", "4").putExtra("cab_type", "Sedan")
                .putExtra("EASY_CAB_URL_IN_INTENT", "http://easy").putExtra("KEY_INTENT_EASY_CABS_BOOKING", true);
        Intent mega = new Intent(ctx, LoginActivityNewFlow.class).putExtra("LATITUDE", 12.97).putExtra("LONGITTUDE", 77.59)
                .putExtra("MEGA_CITY", "Bengaluru").putExtra("KEY_INTENT_MEGA_CABS_BOOKING", true);
        Intent jugnoo = new Intent(ctx, LoginActivityNewFlow.class).putExtra("LATITUDE", 12.97).putExtra("LONGITTUDE", 77.59)
                .putExtra("EASY_CAB_URL_IN_INTENT", "http://jugnoo").putExtra("KEY_INTENT_JUGNOO_BOOKING", true);
        Intent autoNCab = new Intent(ctx, LoginActivityNewFlow.class).putExtra("EASY_CAB_URL_IN_INTENT", "autoncab.com")
                .putExtra("KEY_INTENT_AUTO_N_CAB_BOOKING", true);
        MyBookingOutstation trip = new MyBookingOutstation();
        trip.setBookingId("BK77");
        Intent outstation = new Intent(ctx, LoginActivityNewFlow.class).putExtra("LATITUDE", 12.97).putExtra("LONGITTUDE", 77.59)
                .putExtra("KEY_OUTSTATION_BOOKING", true).putExtra("KEY_OUTSTATION_MY_BOOKING_MODEL", trip);

        // A wrong password leaves the screen open and starts nothing.
        LoginActivityNewFlow a = logIn(easy, u.mobile, "wrong1");
        assertEquals("Invalid login or password", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(Utils.isUserLoggedIn(a));

        // The email is accepted as the login here, while the other attempts use the mobile.
        a = logIn(easy, u.email, "secret23");
        assertTrue(a.isFinishing());
        assertInBody("/api/user/login", "password=secret23");
        assertTrue(Utils.isUserLoggedIn(a));
        assertEquals(u.authToken, Utils.getUserAuthToken(a));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BookingConfirmActivityForEasy.class.getName(), next.getComponent().getClassName());
        assertEquals("3", next.getStringExtra("EASY_CITY"));
        assertEquals(12.97, next.getDoubleExtra("LATITUDE", 0), 0);

        // Each later launch checks the screen chosen by its flag and one extra passed through.
        next = shadowOf(logIn(mega, u.mobile, "secret23")).getNextStartedActivity();
        assertEquals(BookingConfirmActivityForMega.class.getName(), next.getComponent().getClassName());
        assertEquals("Bengaluru", next.getStringExtra("MEGA_CITY"));
        next = shadowOf(logIn(jugnoo, u.mobile, "secret23")).getNextStartedActivity();
        assertEquals(BookingConfirmActivityForJugnoo.class.getName(), next.getComponent().getClassName());
        assertEquals("http://jugnoo", next.getStringExtra("EASY_CAB_URL_IN_INTENT"));
        next = shadowOf(logIn(outstation, u.mobile, "secret23")).getNextStartedActivity();
        assertEquals(OutStationConfirmBookingAndPaymentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("BK77", next.<MyBookingOutstation>getParcelableExtra("KEY_OUTSTATION_MY_BOOKING_MODEL").getBookingId());
        // The auto-n-cab flag opens a VIEW intent on the stub server's booking URL, with the site
        // taken from EASY_CAB_URL_IN_INTENT and the user's auth token as query parameters.
        next = shadowOf(logIn(autoNCab, u.mobile, "secret23")).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertTrue(next.getDataString(), next.getDataString().startsWith(server.baseUrl() + "/autoncab/book?site=autoncab.com"));
        assertTrue(next.getDataString(), next.getDataString().contains("authToken=" + u.authToken));
    }

    @Test
    public void forgotPasswordSetsANewPasswordAfterTheOtp() {
        Store.User u = user("9800000024", "oldpass24");
        LoginActivityNewFlow login = Robolectric.buildActivity(LoginActivityNewFlow.class).setup().get();
        login.findViewById(R.id.forgot_password).performClick();
        Intent forgotIntent = shadowOf(login).getNextStartedActivity();
        // Whatever else is queued as started is dropped, so later reads see only what the forgot
        // screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, forgotIntent).setup().get();

        type(forgot, R.id.et_mobile, u.mobile);
        forgot.findViewById(R.id.b_mobile).performClick();
        // Once the server answers, sending the mobile starts the OTP screen for a result.
        idleUntil(() -> shadowOf(forgot).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult otpRequest = shadowOf(forgot).getNextStartedActivityForResult();
        // The OTP screen is built from the requested intent and opens straight on the verification
        // layer.
        LoginActivityNewFlow otpScreen = Robolectric.buildActivity(LoginActivityNewFlow.class, otpRequest.intent).setup().get();
        assertTrue(layerShown(otpScreen));
        type(otpScreen, R.id.mobile_verification_otp_et, server.lastOtp(u.mobile));
        otpScreen.findViewById(R.id.mobile_verification_verify_btn).performClick();
        // This is asserted right after the click without idling, so on this path verification and
        // setting the result happen synchronously.
        assertTrue(otpScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(otpScreen).getResultCode());
        // The OTP screen's result is handed back by hand. The forgot screen then reveals its
        // password fields.
        shadowOf(forgot).receiveResult(otpRequest.intent, Activity.RESULT_OK, shadowOf(otpScreen).getResultIntent());
        assertTrue(forgot.findViewById(R.id.ll_password).isShown());

        type(forgot, R.id.et_password_1, "newpass24");
        type(forgot, R.id.et_password_2, "newpass42");
        forgot.findViewById(R.id.b_password_submit).performClick();
        // Mismatched passwords flag the second field.
        assertNotNull(error(forgot, R.id.input_layout_password_2));
        type(forgot, R.id.et_password_2, "newpass24");
        forgot.findViewById(R.id.b_password_submit).performClick();
        idleUntil(forgot::isFinishing);
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertInBody("/api/user/forgot/verify", "password=newpass24");

        // Logging in with the new password closes the login screen, showing the server kept the
        // change.
        assertTrue(logIn(new Intent(), u.mobile, "newpass24").isFinishing());
        // This is checked through the finished forgot screen's context, which relies on the login
        // state being readable from any context of the app.
        assertTrue(Utils.isUserLoggedIn(forgot));
    }

    private static String started(Activity a, int clickId) {
        a.findViewById(clickId).performClick();
        // Runs 300 ms of main-looper time, so clicks that start their screen after a delay have
        // done so.
        shadowOf(a.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        Intent i = shadowOf(a).getNextStartedActivity();
        // Share intents come wrapped in a chooser; the inner intent is reported instead.
        if (Intent.ACTION_CHOOSER.equals(i.getAction())) i = i.getParcelableExtra(Intent.EXTRA_INTENT);
        // Example: an intent without a component gives "action data text", as the feedback check
        // shows with its null EXTRA_TEXT.
        return i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction() + " " + i.getData() + " " + i.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void profileTabItemsOpenTheirScreens() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.97);
        here.setLongitude(77.59);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled with one simulated fix, so the favourite-places intent later carries
        // longitude 77.59.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity p = c.get();
        // Starts made during setup are cleared, so each started() call reads only what its own
        // click opened.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(p.getMainLooper()).idle();

        // While logged out, the large login button opens the login screen.
        assertEquals(".activity.LoginActivityNewFlow", started(p, R.id.profile_large_login_button));
        assertEquals(".activity.SettingsActivity", started(p, R.id.settings));
        assertEquals(".activity.AboutUsActivity", started(p, R.id.about_us));
        assertEquals(".activity.MyBookingsActivity", started(p, R.id.current_booking));
        assertEquals(".activity.OffersActivity", started(p, R.id.tv_offer));
        p.findViewById(R.id.favourite_places).performClick();
        Intent fav = shadowOf(p).getNextStartedActivity();
        assertEquals(FavouritePlacesActivity.class.getName(), fav.getComponent().getClassName());
        assertEquals(77.59, fav.getDoubleExtra("LONGITTUDE", 0), 1e-6);
        assertEquals("android.intent.action.SENDTO mailto:feedback%40mail.example null", started(p, R.id.feedback_tv));
        assertTrue(started(p, R.id.share_tv).endsWith("details?id=com.galberix.app"));

        // The login is stored while the screen runs. The name is only asserted after the
        // pause/resume cycle below.
        Utils.loginUser(p, "9800000025", "u25@mail.example", "secret25", "t25", "Ravi");
        // location updates pause with the screen and come back with it
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // Location listeners are removed on pause and registered again on resume.
        c.pause();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        c.resume();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertEquals("Ravi", ((TextView) p.findViewById(R.id.profile_edit_preferences_tv)).getText().toString());
        // Once logged in, the edit-preferences item opens the profile view.
        assertEquals(".activity.ViewProfileActivityNewFlow", started(p, R.id.profile_edit_preferences));
    }

    @Test
    public void viewProfileChangesTheMobileWithAnOtpAndLogsOut() {
        Store.User u = user("9800000026", "secret26");
        Context ctx = RuntimeEnvironment.getApplication();
        // The local name "Meera" differs from the server's "u"+mobile, so the name assertion shows
        // which source the screen displays.
        Utils.loginUser(ctx, u.mobile, u.email, u.password, u.authToken, "Meera");
        ViewProfileActivityNewFlow v = Robolectric.buildActivity(ViewProfileActivityNewFlow.class).setup().get();
        // The profile group shows up only once loading is done.
        idleUntil(() -> v.findViewById(R.id.vg_view_profile).isShown());
        assertEquals(u.email, ((TextView) v.findViewById(R.id.email)).getText().toString());
        assertEquals("Meera", ((TextView) v.findViewById(R.id.tv_username)).getText().toString());

        TextView mobile = (TextView) v.findViewById(R.id.mobile);
        assertEquals(u.mobile, mobile.getText().toString());
        mobile.setText("98000");
        // The focus listener is called directly because nothing in the test moves focus. A
        // five-digit mobile must be flagged when the field loses focus.
        mobile.getOnFocusChangeListener().onFocusChange(mobile, false);
        assertNotNull(error(v, R.id.input_layout_mobile));

        mobile.setText("9800000126");
        // Saving a changed mobile opens the OTP screen for the new number instead of saving at
        // once.
        v.findViewById(R.id.b_save).performClick();
        idleUntil(() -> shadowOf(v).peekNextStartedActivity() != null);
        Intent otpIntent = shadowOf(v).getNextStartedActivity();
        assertEquals("9800000126", otpIntent.getStringExtra(LoginActivityNewFlow.KEY_INTENT_MOBILE));
        LoginActivityNewFlow otpScreen = Robolectric.buildActivity(LoginActivityNewFlow.class, otpIntent).setup().get();
        assertTrue(layerShown(otpScreen));
        type(otpScreen, R.id.mobile_verification_otp_et, server.lastOtp("9800000126"));
        otpScreen.findViewById(R.id.mobile_verification_verify_btn).performClick();
        idleUntil(otpScreen::isFinishing);
        assertEquals("9800000126", Utils.getUserMobile(ctx));
        // The server's record for the new number must equal the planted user, and the app stores
        // the new number.
        assertEquals(u, server.store.users.get("9800000126"));

        v.findViewById(R.id.b_logout).performClick();
        // Logout asks for confirmation. The positive button proceeds, and the idle lets the logout
        // finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(v.getMainLooper()).idle();
        assertTrue(v.isFinishing());
        assertFalse(Utils.isUserLoggedIn(ctx));
        assertNull(Utils.getUserAuthToken(ctx));
    }

    @Test
    public void notificationSwitchIsSentWithThePushTokenAndKept() {
        Context ctx = RuntimeEnvironment.getApplication();
        // handleIntent runs the registration service synchronously, leaving a push token stored in
        // the app.
        Robolectric.buildIntentService(GCMRegistrationIntentService.class).create().handleIntent();
        String token = Utils.getGCMToken(ctx), device = Utils.getDeviceId(ctx);
        assertNotNull(token);
        // The switch reads this status, so the test waits until the app has recorded it.
        idleUntil(() -> Utils.isNotificationStatusSet(ctx));

        Switch on = (Switch) Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.notifications_switch);
        assertTrue(on.isChecked());
        on.performClick();
        idleUntil(() -> !Utils.getNotificationStatus(ctx));
        // Server entries are keyed by the device id, which AppTest sets as ANDROID_ID.
        assertEquals("N", server.store.notifications.get(device));
        assertEquals(token, server.store.gcmTokens.get(device));
        assertTrue(server.requests().stream().anyMatch(r -> r.path().equals("/api/notifications/status") && token.equals(r.params().get("gcmToken"))));

        // A new settings screen reflects the stored "off", not a default.
        Switch again = (Switch) Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.notifications_switch);
        assertFalse(again.isChecked());
    }

    @Test
    public void aboutUsShowsTheVersionAndTheServersText() {
        AboutUsActivity a = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) a.findViewById(R.id.version_name)).getText().toString());
        TextView text = (TextView) a.findViewById(R.id.aboutUsText);
        // The text comes from the server, so the test waits until it is shown.
        idleUntil(text::isShown);
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("Galberix"));
        assertTrue(text.getText().toString(), text.getText().toString().contains("cab providers"));
        a.findViewById(R.id.website).performClick();
        assertEquals("https://taxi-app.example/", shadowOf(a).getNextStartedActivity().getDataString());
    }

    // The chooser's two buttons (ButterKnife-bound).
    @Test
    public void loginManagerOpensOlaOrGalberixLogin() {
        LoginManagerActivity m = Robolectric.buildActivity(LoginManagerActivity.class).setup().get();
        m.findViewById(R.id.tv_account_ola).performClick();
        ShadowActivity.IntentForResult ola = shadowOf(m).getNextStartedActivityForResult();
        // Queued main-thread work is run before the second click.
        shadowOf(m.getMainLooper()).idle();
        m.findViewById(R.id.tv_account_galberix).performClick();
        ShadowActivity.IntentForResult galberix = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(OyeWebViewActivity.class.getName(), ola.intent.getComponent().getClassName());
        // The two buttons start their screens for a result with distinct request codes.
        assertEquals(LoginManagerActivity.REQUEST_CODE_OLA, ola.requestCode);
        assertEquals(LoginActivity.class.getName(), galberix.intent.getComponent().getClassName());
        assertEquals(LoginManagerActivity.REQUEST_CODE_GALBERIX, galberix.requestCode);

        // its registration form sends the username it asks for
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, galberix.intent).setup().get();
        // The LoginActivity opened from the chooser also has a registration form, with b_logout as
        // its submit button.
        type(login, R.id.username, "Kiran");
        type(login, R.id.mobile, "9800000027");
        type(login, R.id.email, "kiran@mail.example");
        type(login, R.id.etPass, "secret27");
        login.findViewById(R.id.b_logout).performClick();
        // The test waits on the server's store, since the registration reaches it asynchronously.
        idleUntil(() -> server.store.users.containsKey("9800000027"));
        assertEquals("Kiran", server.store.users.get("9800000027").name);
    }
}
