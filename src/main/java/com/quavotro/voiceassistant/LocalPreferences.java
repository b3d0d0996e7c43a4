/*
 * A Preferences subclass that adds nothing beyond passing the context on.
 */
package com.quavotro.voiceassistant;

import android.content.Context;

import com.quavotro.lib.pref.Preferences;

public class LocalPreferences extends Preferences {
	
	public LocalPreferences(Context pContext) {
		super(pContext);
	}
}
