/*
 * Hashes each signing certificate of the calling app's package with the "SHA" digest,
 * Base64-encodes it and logs it. The last encoded value is returned, so a package with several
 * signatures yields only the final one. Any failure is logged, and the result is whatever was
 * computed before it.
 */
package com.jallelor.absw;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Native {

	public static String printHashKey(Activity pContext) {
        String ShowHashString = "";
        try {
            // GET_SIGNATURES fills info.signatures, which the loop below reads.
            PackageInfo info = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                
               // Base64.DEFAULT makes the returned string carry a trailing newline.
               ShowHashString = new String(Base64.encode(md.digest(), Base64.DEFAULT));
               Log.i("Hash", "printHashKey() Hash Key: " + ShowHashString);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("Hash", "printHashKey()", e);
        } catch (Exception e) {
            Log.e("Hash", "printHashKey()", e);
        }
        // Empty when the package lookup or the first digest fails, because nothing has been
        // assigned yet.
        return ShowHashString;
    }
}
