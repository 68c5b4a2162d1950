package branevik;

import java.util.Properties;

/**
 * The texts a user reads. The keys are the English texts; loc, set from the localizationProp
 * parameter, holds their translations.
 */
public class LOC {
	public static Properties loc = null;

	public static String G(String key) {
		if (loc != null && loc.getProperty(key) != null) {
			return loc.getProperty(key);
		}
		// the one key that is not a text itself
		if (key.equals("batchesLabel")) {
			return "Each tab is a batch of files sent as one task. Add Another starts another batch.";
		}
		return key;
	}
}
