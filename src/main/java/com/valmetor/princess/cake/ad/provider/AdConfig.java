package com.valmetor.princess.cake.ad.provider;

/**
 * Addresses of the privacy policy and the user agreement that the launch screen links to. They
 * are placeholders: the real pages are not known.
 */
public class AdConfig {

	public static String GetPrivancy() {
		return "https://example.com/privacy.html";
	}

	public static String GetUserLicence() {
		return "https://example.com/user_licence.html";
	}
}
