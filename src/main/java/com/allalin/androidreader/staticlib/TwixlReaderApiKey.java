/*
 * Turns an encrypted licence string into checked licence fields. The constructor runs decryptKey
 * and then parseKey, and parseKey reads the decryptedKey that decryptKey leaves behind. The error
 * field is shared by every step: it stays null while the key is valid, and the first failure
 * stores a message that later steps do not overwrite. Callers create the object, then read isValid
 * and the getters.
 */
package com.allalin.androidreader.staticlib;

import android.content.Context;

import com.allalin.androidreader.extra.TMLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;

/**
 * Parses a twixl api key for all required information. The key is RSA
 * encrypted and is decrypted here with the bundled public key.
 * 
 */
public class TwixlReaderApiKey {

	private String encryptedKey;
	private String decryptedKey;

	private String licensee;
	private Date expiryDate;

	private ArrayList<String> platforms; // platforms the key is valid for, joined by '+' in the key
	private String applicationId; // package name the key is bound to
	/**
	 * Null means valid; otherwise it holds the first failure message with its numeric code.
	 */
	private String error;
	/**
	 * Starts as true and is only replaced once a well-formed key has been parsed.
	 */
	private Boolean showNagScreen;
	private Context context;

	/**
	 * The defaults are set before decryption so they still hold if decryption fails, and parseKey
	 * must run after decryptKey.
	 */
	public TwixlReaderApiKey(String encypted, Context context) {
		this.encryptedKey = encypted;
		setError(null);
		setShowNagScreen(true);
		setContext(context);
		decryptKey();
		parseKey();
	}

	public boolean isValid() {
		return (error == null);
	}

	private void decryptKey() {

		// A missing key gives code 10000 and leaves decryptedKey null, so parseKey then does
		// nothing.
		if (encryptedKey == null || encryptedKey.length()==0) {
			error = "API key is missing or empty (10000)";
		} else {
			try {
				// The key is base64 text decrypted with the bundled RSA public key; any failure,
				// such as bad base64 or a wrong ciphertext, is caught below as code 10001.
				byte[] encryptedText = Base64Util.decode(encryptedKey);

				byte[] derEncoded = Base64Util.decode(getPublicKey());
				X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(derEncoded);
				KeyFactory fact = KeyFactory.getInstance("RSA");
				PublicKey pubKey = fact.generatePublic(pubKeySpec);

				Cipher cipher = Cipher.getInstance("RSA");
				cipher.init(Cipher.DECRYPT_MODE, pubKey);
				byte[] decryptedText = cipher.doFinal(encryptedText);

				decryptedKey = new String(decryptedText, "UTF-8");
			} catch (Exception e) {
				TMLog.e(getClass(),"ERROR",e);
				error = "API key is invalid (10001)";
			}
		}
	}

	private void parseKey() {
		if (decryptedKey == null || decryptedKey.length()==0) {
			return;
		} else {
			try {
				// licensee|#@#|expiry date|#@#|platforms|#@#|application id|#@#|nag screen flag
				String[] components = decryptedKey.split("\\|\\#\\@\\#\\|");

				// Fewer than five fields gives code 10003; fields after the fifth are ignored.
				if (components.length < 5) {
					setError("API key is invalid (10003)");
				} else {
					setLicensee(components[0]);
					setExpiryDate(parseDate(components[1]));
					// A platform list such as "ios+android" becomes [ios, android]; the later
					// check needs the exact, case-sensitive entry "android".
					setPlatforms(new ArrayList<String>(Arrays.asList(components[2].split("\\+"))));
					setApplicationId(components[3]);

					// Any nonzero integer turns the nag screen on; text that is not a number
					// throws and ends as code 10002.
					setShowNagScreen(Integer.parseInt(components[4])  == 0 ? false : true);
					// The checks run in order (expiry, platform, application id), and the first
					// one that fails sets the error and returns; an empty expiry field skips the
					// date check.
					if (getExpiryDate() != null) {
						Date cd = new Date();
						if (cd.after(getExpiryDate())) {
							setError("Your API expired on: " + components[1]);
							return;
						}
					}

					if (!getPlatforms().contains("android")) {
						setError("Your API key cannot be used for iOS (10005)");
						return;
					} 
					// An empty application id binds the key to no package; otherwise it must match
					// the package name, ignoring case.
					if (getApplicationId() != null && getApplicationId().length() > 0) {
						String bundleId = getContext().getPackageName();
						if (!getApplicationId().equalsIgnoreCase(bundleId)) {
							setError("Your API key cannot be used for this application id (10006)");
							return;
						}
					}
				}
			} catch (Exception e) {
				// This also catches date parsing failures from parseDate.
				TMLog.e(getClass(),"ERROR",e);				
				error = "API key is invalid (10002)";
			}

		}
	}

	private Date parseDate(String dateString) throws Exception {
		if (dateString == null || dateString == "" || dateString.length()==0) {
			return null;
		} else {
			// The date must have exactly three '-'-separated numeric parts in year-month-day
			// order; any other count throws.
			String[] dateParts = dateString.split("-");
			if (dateParts.length != 3) {
				throw new Exception("Failed to parse date");
			} else {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateParts[2]));
				// Calendar months start at zero, so a month field of 6 is stored as 5.
				cal.set(Calendar.MONTH, Integer.parseInt(dateParts[1]) - 1);
				cal.set(Calendar.YEAR, Integer.parseInt(dateParts[0]));
				cal.set(Calendar.HOUR, 12);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.setTimeZone(TimeZone.getTimeZone("UTC"));
				return cal.getTime();
			}
		}
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getLicensee() {
		return licensee;
	}

	public void setLicensee(String licensee) {
		this.licensee = licensee;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	public ArrayList<String> getPlatforms() {
		return platforms;
	}

	public void setPlatforms(ArrayList<String> platforms) {
		this.platforms = platforms;
	}

	public Boolean getShowNagScreen() {
		return showNagScreen;
	}

	public void setShowNagScreen(Boolean showNagScreen) {
		this.showNagScreen = showNagScreen;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	/**
	 * Base64 text of an X.509-encoded RSA public key, decoded in decryptKey.
	 */
	private String getPublicKey() {
		String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxUwEVhur6nm4eRsc14d0\ne9QtX75kggC3mXudDzWpuie/gD9zntyCwHskH3wi2V1/ZfyLlwL5EkhJ3yj27AVV\naPIQ+rAn3bA/BVc2NzyEbi5/C6JmlmInAQnR6e1JAGlHaskSKwP4Tk1v1wZMM1sF\nUMTSKrT1gZx4yv5pvQde3+X35EQjOqS3MhofU7Dm61WljQ80q0T+MmwnSKHjx+5X\ndhnKT9rRfTygrNbyP96Zq+byTl64WOp0mHoNfkzzMQAQVKneREJf4wNxyPZFmT0b\nQmtq3mM9A84YOA6M7HMEynLTjoNQ0pvbVvHjqPqWx1ZiLhIGJ2lQhxxbLPZqT3HA\nOwIDAQAB";
		return publicKey;
	}

}
