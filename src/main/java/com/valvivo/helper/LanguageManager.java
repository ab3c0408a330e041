/*
 * Resolves the application's message bundle for the configured locale; the class cannot be
 * instantiated.
 */
package com.valvivo.helper;

import com.valvivo.config.Config;

import java.util.ResourceBundle;

public class LanguageManager {
	private LanguageManager() {
	}

	public static ResourceBundle getBundle() {
		return ResourceBundle.getBundle("com.valvivo.helper.messages.messages", Config.APP_LOCALE);
	}
}
