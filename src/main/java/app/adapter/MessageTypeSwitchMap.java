/*
 * Holds a lookup table that turns each EMMessage.Type constant's ordinal into a fixed case number
 * from 1 to 6 for switching over message types.
 */
package app.adapter;

import com.easemob.chat.EMMessage;

// Maps EMMessage.Type ordinals to the case indices of a switch over message types
class MessageTypeSwitchMap {
	/**
	 * Sized to the number of Type constants. A slot left unset stays 0, which matches no case.
	 */
	static final int[] $SwitchMap$com$easemob$chat$EMMessage$Type = new int[EMMessage.Type.values().length];

	static {
		// Each block catches NoSuchFieldError, so a constant missing from the loaded library
		// leaves its slot 0 instead of failing class setup.
		try {
			$SwitchMap$com$easemob$chat$EMMessage$Type[EMMessage.Type.LOCATION.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$easemob$chat$EMMessage$Type[EMMessage.Type.IMAGE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$easemob$chat$EMMessage$Type[EMMessage.Type.VOICE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$easemob$chat$EMMessage$Type[EMMessage.Type.VIDEO.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$easemob$chat$EMMessage$Type[EMMessage.Type.FILE.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$easemob$chat$EMMessage$Type[EMMessage.Type.TXT.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
	}
}
