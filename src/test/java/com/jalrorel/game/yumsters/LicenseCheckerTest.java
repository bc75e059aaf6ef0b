/*
 * Exercises LicenseChecker against Robolectric's bind-service shadows: each test either binds a
 * LicenseServiceStub in the platform's place or makes binding fail, runs one check, and reads
 * which policy and callback methods Caller saw. foreignKey supplies a real RSA public key with no
 * private key available, so no answer can ever verify, and the outcomes show how unsigned answers,
 * service error codes, timeouts and bind failures are routed. check also asserts that the checker
 * unbinds after each outcome.
 */
package com.jalrorel.game.yumsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
    /**
     * The action the checker binds; check registers the stub under this action with package
     * com.android.vending.
     */
    private static final String ACTION = "com.android.vending.licensing.ILicensingService";
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    /** The caller's policy and callback in one, recording what reaches them; the policy never allows. */
    private static final class Caller implements LicensePolicy, LicenseCheckerCallback {
        /**
         * Synchronized so that entries added from the loopers the check runs on are seen intact by
         * the test thread.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        public void processServerResponse(LicenseResponse response, ServerResponse rawData) {
            // Records response and raw data as text, e.g. "policy RETRY null" when a retry reached
            // the policy with no data.
            events.add("policy " + response + " " + rawData);
        }

        /**
         * Always false, so every check that consults the policy ends in dontAllow, as the expected
         * lists show.
         */
        public boolean allowAccess() {
            return false;
        }

        public void allow() {
            events.add("allow");
        }

        public void dontAllow() {
            events.add("dontAllow");
        }

        public void applicationError() {
            events.add("applicationError");
        }
    }

    /** A CA's RSA key from the JVM's trust store: well formed, and no one here holds its private half. */
    private static String foreignKey() throws Exception {
        // init with a null KeyStore loads the JVM's default trust store; the first RSA
        // certificate's encoded public key is returned as Base64 without line breaks, the form the
        // LicenseChecker constructor takes.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (X509Certificate cert : ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()) {
            if (cert.getPublicKey().getAlgorithm().equals("RSA")) {
                return Base64.encodeToString(cert.getPublicKey().getEncoded(), Base64.NO_WRAP);
            }
        }
        throw new AssertionError("no RSA key in the trust store");
    }

    /** Binds service in the platform's place, runs one check and returns what reached the caller. */
    private List<String> check(LicenseServiceStub service, Duration wait) throws Exception {
        // Robolectric resolves a bindService for this intent to the given component and binder, so
        // the checker reaches service as though the platform had bound it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "LicensingService"), service);
        Caller caller = new Caller();
        LicenseChecker checker = new LicenseChecker(app, caller, foreignKey());
        checker.checkLicense(caller);
        // The main looper runs the bind callback and any reply answering has posted; the checker's
        // own looper is then advanced by wait, so a timeout scheduled there can fire, while
        // Duration.ZERO runs only what is already due.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(checker.handler.getLooper()).idleFor(wait);
        // The checker is its own ServiceConnection; finding it among the unbound connections shows
        // that the outcome ended with an unbind.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(checker));
        return caller.events;
    }

    /** A service that answers with responseCode and signedData (%d stands for the nonce), unsigned. */
    private static LicenseServiceStub answering(int responseCode, String signedData) {
        return new LicenseServiceStub() {
            public void checkLicense(long nonce, String packageName, LicenseCallback listener) {
                // The reply is posted to the main looper instead of being made inside
                // checkLicense, so it arrives only after the bind call has returned.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // The nonce is cast to int before formatting, so only its low 32 bits
                        // appear in the data; the signature is always the empty string.
                        listener.verifyLicense(responseCode, String.format(signedData, (int) nonce), "");
                    }
                    catch (RemoteException e) {
                        throw new AssertionError(e);
                    }
                });
            }
        };
    }

    @Test
    public void unsignedAnswersAreRefusedWithoutTellingThePolicy() throws Exception {
        assertEquals(List.of("dontAllow"), check(new RefusingLicenseService(), Duration.ZERO));
        // names this request in full, but carries no signature
        assertEquals(List.of("dontAllow"), check(answering(1, "1|%d|com.jalrorel.game.yumsters|1|user|0"), Duration.ZERO));
    }

    @Test
    public void serviceErrorsGoThroughThePolicyOrReportAnApplicationError() throws Exception {
        // Code 4 reaches the policy as RETRY with null data, and the policy's false allowAccess
        // then gives dontAllow; code 3 skips the policy and reports applicationError.
        assertEquals(List.of("policy RETRY null", "dontAllow"), check(answering(4, ""), Duration.ZERO));
        assertEquals(List.of("applicationError"), check(answering(3, ""), Duration.ZERO));
    }

    @Test
    public void aServiceThatNeverAnswersTimesOutThroughThePolicy() throws Exception {
        LicenseServiceStub silent = new LicenseServiceStub() {
            public void checkLicense(long nonce, String packageName, LicenseCallback listener) {
            }
        };
        // Ten seconds on the checker's looper lets its timeout fire, and the timeout is handled
        // like a RETRY answer.
        assertEquals(List.of("policy RETRY null", "dontAllow"), check(silent, Duration.ofSeconds(10)));
    }

    @Test
    public void aBindThatFailsEndsInThePolicysAnswerOrAnApplicationError() throws Exception {
        // With the action unbindable, bindService returns false and the checker answers at once
        // through the policy, so no looper has to run before the events are read.
        shadowOf(app).declareActionUnbindable(ACTION);
        Caller caller = new Caller();
        new LicenseChecker(app, caller, foreignKey()).checkLicense(caller);
        assertEquals(List.of("policy RETRY null", "dontAllow"), caller.events);

        // A SecurityException from bindService is reported as applicationError without consulting
        // the policy.
        shadowOf(app).setThrowInBindService(new SecurityException());
        Caller refused = new Caller();
        new LicenseChecker(app, refused, foreignKey()).checkLicense(refused);
        assertEquals(List.of("applicationError"), refused.events);
    }

    @Test
    public void aMalformedKeyIsRefusedAtConstruction() {
        Caller caller = new Caller();
        // Both fail at construction: the first is not valid Base64, the second decodes but is not
        // a key encoding.
        assertThrows(IllegalArgumentException.class, () -> new LicenseChecker(app, caller, "not*base64"));
        assertThrows(IllegalArgumentException.class, () -> new LicenseChecker(app, caller, "AAAA"));
    }
}
