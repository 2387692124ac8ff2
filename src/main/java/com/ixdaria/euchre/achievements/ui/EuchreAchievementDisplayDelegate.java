/*
 * Supplies the achievement screen with Euchre's achievement ids in display order for each
 * category, and looks up titles and descriptions in a map loaded once at construction. An id found
 * in that map takes its entry's "title" or "description" value. Any other id falls back to the
 * shared delegate's lookup.
 */
package com.ixdaria.euchre.achievements.ui;

import com.ixdaria.achievements.AchievementType;
import com.ixdaria.achievements.ui.SharedAchievementDisplayDelegate;
import com.ixdaria.euchre.achievements.EuchreAchievementUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EuchreAchievementDisplayDelegate extends SharedAchievementDisplayDelegate {
	// Title and description data keyed by achievement id
	Map<String, Object> euchreAchievementData;

	public EuchreAchievementDisplayDelegate() {
		euchreAchievementData = EuchreAchievementUtil.getEuchreAchievementData();
	}

	@Override
	public List<String> getOrderedAchievementIdsForType(AchievementType type) {
		if (type == AchievementType.Elite) {
			return Arrays.asList("grandmaster", "unstoppable", "professional", "perfection", "mountaineer");
		} else if (type == AchievementType.Mastery) {
			return Arrays.asList("trickster", "champion", "worldchampion", "skilled", "obsessed", "risktaker", "loner");
		} else if (type == AchievementType.Extra) {
			return Arrays.asList(
					"warmingup",
					"connected",
					"nightowl",
					"socializer",
					"dedicated",
					"outonalimb",
					"sidekick",
					"smackdown",
					"ouch",
					"disgusting",
					"ohcanada",
					"loafer",
					"inthebarn",
					"overtrumper"
			);
		} else {
			// Any other category, and a null type, gets an immutable empty list.
			return Collections.emptyList();
		}
	}

	@Override
	public String getTitleForAchievementId(String id) {
		if (euchreAchievementData.containsKey(id)) {
			// Each entry is cast to a nested map. If an id is present but its entry has no
			// "title", the result is null rather than the superclass fallback; the same holds for
			// "description" below.
			return (String)((Map)euchreAchievementData.get(id)).get("title");
		}
		return super.getTitleForAchievementId(id);
	}

	@Override
	public String getDescriptionForAchievementId(String id) {
		if (euchreAchievementData.containsKey(id)) {
			return (String)((Map)euchreAchievementData.get(id)).get("description");
		}
		return super.getDescriptionForAchievementId(id);
	}
}
