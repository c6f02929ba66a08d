/*
 * Checks whether an installed package whose name contains com.tortelix.mcloud is signed with a
 * certificate whose signature bytes equal the embedded expectedSignature array. isSignedByApp
 * takes the package's first signing certificate from PackageManager, and matchesSignature parses
 * those bytes as an X.509 certificate and compares the certificate's signature field with the
 * array. Each handled failure gives false: a null name, a name that doesn't match, a package that
 * is not installed and a certificate that can't be parsed. Where an exception is caught, its stack
 * trace is printed first.
 */
package com.tortelix.mcloud.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class SignatureVerifier {

	  /**
	   * sigBytes is the encoded certificate, and sig is compared with cert.getSignature(), which
	   * holds the issuer's signature value over the certificate, not its public key.
	   */
	  private static boolean matchesSignature(byte[] sigBytes, byte[] sig) {
	        boolean retValue=false;
	        try {
	            CertificateFactory certFactory =
	                  CertificateFactory.getInstance("X.509");
	            X509Certificate cert =
	                  (X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(sigBytes));
	            // Arrays.equals needs equal lengths and equal bytes at every index, so any
	            // difference in length gives false.
	            retValue=Arrays.equals(sig, cert.getSignature());
	        } catch (CertificateException e) {
	            e.printStackTrace();
	        	// A certificate that can't be parsed is treated the same as a mismatch.
	        	return false;
	        }
	        return retValue;
	    }
	  /**
	   * Compared byte for byte with the certificate's signature field. Java bytes are signed, so
	   * values above 127 are written as negatives.
	   */
	  private static final byte[] expectedSignature = {
		  83,-50,38,30,-110,59,31,-85,-106,-118,7,120,49,77,62,-77,-76,-10,-23,43,-117,42,-98,15,82,-80,108,35,-39,101,117,106,24,-68,98,40,58,-118,-59,42,-38,28,-54,92,94,-7,-9,-50,-40,75,-103,106,7,-88,-122,-83,80,99,31,76,121,-63,-82,-30,101,-64,16,-34,-112,-110,56,-16,-86,22,-45,21,-102,-25,-117,-82,-45,-14,-93,100,112,-32,66,-36,119,-56,-94,39,-105,122,44,-127,-7,68,90,126,52,114,-6,-24,-30,72,-56,-99,-17,80,-10,-68,-53,-67,-5,-85,-60,-110,2,80,64,-78,14,-111,79,-22,-72,-14,17,26,74,-115,72,-55,36,44,-38,19,-128,16,89,28,-65,18,46,-36,58,-56,-70,118,-83,116,18,-63,-117,96,11,5,-91,-103,66,122,0,37,9,88,-101,-119,15,33,-52,-96,-66,-71,-113,56,60,87,9,-72,-29,34,-115,68,-125,11,10,-65,24,23,-38,108,-125,9,105,27,-65,-85,87,-83,30,100,-114,38,107,98,-117,44,-34,88,-54,7,58,13,-121,60,-61,123,-124,83,112,102,-111,127,117,-24,51,37,-67,-36,-127,-24,2,112,-46,-105,35,-37,71,-62,68,98,-74,-84,-29,98,98,91,-18,47,36,83,101,-52,80,-3  
	  };

	    /**
	     * Verifies that the first signing certificate of the given package carries the expected signature.
	     * Only packages whose name contains "com.tortelix.mcloud" are checked.
	     *
	     * @param context
	     * @param packageName
	     * @return false if the package is unknown, not checked or the signature does not match.
	     */
	    public static boolean isSignedByApp(Context context, String packageName) {

	        if (packageName != null) {

	        	// This is a substring test, so any name that merely includes this text goes on to
	        	// the certificate check.
	        	if (!packageName.contains("com.tortelix.mcloud")) {
	                return false;
	            }
	
	            try {
	            	//1. 通过签名信息获取证书
	                PackageInfo sigInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
	                // Only the first entry of the signatures array is checked; any further
	                // certificates are ignored.
	                Signature sig = sigInfo.signatures[0];
	                //2.验证证书是否匹配
	                if (expectedSignature != null) {
	                    // real verification
	                    
	                	return matchesSignature(sig.toByteArray(), expectedSignature);
	                }            
	 
	            } catch (PackageManager.NameNotFoundException e) {
	                e.printStackTrace();
					// A package that is not installed is reported as unsigned.
					return false;
	            }
	        }
	        // Reached for a null packageName.
	        return false;
	    }
	   


}
