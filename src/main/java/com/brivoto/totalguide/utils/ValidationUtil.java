package com.brivoto.totalguide.utils;

import android.util.Patterns;

import com.brivoto.totalguide.models.MSOInfo;

import java.util.regex.Pattern;

/**
 * Input checks for the sign-in, sign-up, account, postal code and device screens. Every check
 * accepts null. Note the polarity: emptyField, usernameValidation, passwordValidation,
 * emailValidation and zipCodeValidation return true when the input is INVALID;
 * deviceNameValidation returns true when the name is VALID.
 */
public class ValidationUtil {

	/**
	 * 4 to 50 letters, digits or . _ - @ (so an e-mail address also works as a user name).
	 */
	private static final Pattern USERNAME_PATTERN = Pattern.compile("^[A-Za-z0-9._@-]{4,50}$");

	/**
	 * 6 to 50 characters without white space.
	 */
	private static final Pattern PASSWORD_PATTERN = Pattern.compile("^\\S{6,50}$");

	/**
	 * 3 to 10 characters of digits, with at most one hyphen inside (e.g. "12345", "12345-6789").
	 */
	private static final Pattern NUMERIC_POSTAL_CODE_PATTERN = Pattern.compile("^(?=.{3,10}$)[0-9]+(-[0-9]+)?$");

	/**
	 * 3 to 10 characters of letters and digits, with single spaces or hyphens inside (e.g.
	 * "K1A 0B1", "SW1A 1AA").
	 */
	private static final Pattern NON_NUMERIC_POSTAL_CODE_PATTERN = Pattern.compile("^(?=.{3,10}$)[A-Za-z0-9]+([ -][A-Za-z0-9]+)*$");

	/**
	 * 1 to 32 characters: letters or digits first, then also spaces and . _ ' # & ( ) -
	 */
	private static final Pattern DEVICE_NAME_PATTERN = Pattern.compile("^[\\p{L}\\p{N}][\\p{L}\\p{N} ._'#&()-]{0,31}$");

	/**
	 * True when the text is null, empty or only white space.
	 */
	public static boolean emptyField(String text) {
		return text == null || text.trim().length() == 0;
	}

	/**
	 * True when the user name is invalid.
	 */
	public static boolean usernameValidation(String username) {
		return username == null || !USERNAME_PATTERN.matcher(username).matches();
	}

	/**
	 * True when the password is invalid.
	 */
	public static boolean passwordValidation(String password) {
		return password == null || !PASSWORD_PATTERN.matcher(password).matches();
	}

	/**
	 * True when the e-mail address is invalid.
	 */
	public static boolean emailValidation(String email) {
		return email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * True when the postal code is invalid. Codes are digits only, unless the selected provider
	 * allows letters (SupportedMSOHelper.isPostalCodeNonNumberForMso).
	 */
	public static boolean zipCodeValidation(String zipCode) {
		if (emptyField(zipCode)) {
			return true;
		}
		boolean nonNumber = false;
		MSOInfo msoInfo = SupportedMSOHelper.getInstance().getSelectedMSO();
		if (msoInfo != null) {
			nonNumber = SupportedMSOHelper.getInstance().isPostalCodeNonNumberForMso(msoInfo.getMsoIdentifier());
		}
		Pattern pattern = nonNumber ? NON_NUMERIC_POSTAL_CODE_PATTERN : NUMERIC_POSTAL_CODE_PATTERN;
		return !pattern.matcher(zipCode).matches();
	}

	/**
	 * True when the device name is VALID (the callers pass it trimmed).
	 */
	public static boolean deviceNameValidation(String deviceName) {
		return deviceName != null && DEVICE_NAME_PATTERN.matcher(deviceName).matches();
	}
}
