package at.smarthome;

import java.util.Locale;

public class AT_GetLanguage {

	/**
	 * the system's language code, such as zh or en
	 */
	public static String getCurrSystemLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
