/*
 * Checks one answer of the licensing service and reports the outcome. execute sorts the response
 * code, has verify check signed codes, maps the result to a LicenseResponse, feeds it to the
 * policy and then calls exactly one method of the callback. The fields are fixed at construction,
 * so every answer given to one request is checked against the same nonce, package and version
 * code.
 */
package com.jalrorel.game.yumsters;

import android.text.TextUtils;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

/**
 * One licence check: the nonce, package and version code the answer must name, and where its
 * result goes.
 */
final class LicenseRequest {
    private final LicensePolicy policy;
    private final LicenseProvider provider;
    private final LicenseCheckerCallback callback;
    private final int nonce;
    private final String packageName;
    private final String versionCode;

    LicenseRequest(LicensePolicy policy, LicenseProvider provider, LicenseCheckerCallback callback, int nonce, String packageName, String versionCode) {
        this.policy = policy;
        this.provider = provider;
        this.callback = callback;
        this.nonce = nonce;
        this.packageName = packageName;
        this.versionCode = versionCode;
    }

    LicenseCheckerCallback getCallback() {
        return this.callback;
    }

    int getNonce() {
        return this.nonce;
    }

    String getPackageName() {
        return this.packageName;
    }

    /**
     * Codes 0 (licensed), 1 (not licensed) and 2 (licensed under an old key) count only when
     * signature verifies signedData with the public key and signedData names this request. Codes
     * 4, 5 and 0x101 mean the service could not decide, and 3, 0x102 and 0x103 are application
     * errors. Any other answer is refused without telling the policy.
     */
    void execute(PublicKey publicKey, int responseCode, String signedData, String signature) {
        // response stays null for unverified or unknown answers, which then fall through to
        // dontAllow.
        LicenseResponse response = null;
        ServerResponse data = null;
        switch (responseCode) {
        case 0:
        case 1:
        case 2:
            data = this.verify(publicKey, responseCode, signedData, signature);
            if (data != null) {
                // The verified data's address goes to the provider as its userId; e.g. a verified
                // code 2 comes back as LICENSED.
                response = responseCode == 1 ? LicenseResponse.NOT_LICENSED : this.provider.isDeviceAllowed(data.address);
            }
            break;
        case 4:
        case 5:
        case 0x101:
            response = LicenseResponse.RETRY;
            break;
        case 3:
        case 0x102:
        case 0x103:
            // Returns before the policy is called, so application errors never change its state.
            this.callback.applicationError();
            return;
        }
        if (response == null) {
            this.callback.dontAllow();
            return;
        }
        // rawData is null for RETRY, since only codes 0 to 2 set data.
        this.policy.processServerResponse(response, data);
        if (this.policy.allowAccess()) {
            this.callback.allow();
        } else {
            this.callback.dontAllow();
        }
    }

    /**
     * The parsed answer, or null when the signature, the format or a field doesn't match.
     */
    private ServerResponse verify(PublicKey publicKey, int responseCode, String signedData, String signature) {
        ServerResponse data;
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // The signature covers signedData's bytes as received.
            verifier.update(signedData.getBytes());
            // Base64Util.decode turns the text signature into raw bytes; a false result ends the
            // check with null.
            if (!verifier.verify(Base64Util.decode(signature))) {
                return null;
            }
            // Parsed only after the signature check has passed.
            data = ServerResponse.parse(signedData);
        }
        catch (GeneralSecurityException | DecodingException | IllegalArgumentException e) {
            // A bad key, a bad algorithm, bad Base64 text and a bad format all give null in the
            // same way, so execute can't tell them apart.
            return null;
        }
        // Each signed field must match this request: e.g. a valid signature for nonce 7 is refused
        // when this request's nonce is 8, and a null or empty address is refused too.
        if (data.code != responseCode || data.rank != this.nonce || !this.packageName.equals(data.name)
                || !this.versionCode.equals(data.host) || TextUtils.isEmpty(data.address)) {
            return null;
        }
        return data;
    }
}
