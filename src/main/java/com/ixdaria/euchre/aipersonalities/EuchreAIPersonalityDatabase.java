/*
 * Builds Euchre personalities for the shared personality database in three ways: from JSON player
 * entries, from encoded strings, and as user-configured custom players. It also wraps
 * personalities in players bound to a Euchre AI engine. The listing override removes Very
 * Conservative trump callers from opponent choices at Expert level and leaves the partner seat's
 * list unchanged. Both the list filter and createPersonalityPlayer cast without checking, so each
 * personality they receive must be a EuchreAIPersonality.
 */
package com.ixdaria.euchre.aipersonalities;

import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.CardGameAIEngine;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.euchre.EuchreAIEngine;
import com.ixdaria.cardgame.euchre.EuchreTrumpCallStrategy;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonality;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityDatabase;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityPlayer;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityType;
import com.ixdaria.euchre.cardgame.ui.EuchreGameKeys;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EuchreAIPersonalityDatabase extends AIPersonalityDatabase {
    @Override
    public List<AIPersonality> availablePersonalitiesForPosition(
            RelativePlayerPosition position,
            AiLevel preferredSkillLevel) {
        List<AIPersonality> baseList = super.availablePersonalitiesForPosition(position, preferredSkillLevel);

        // The top (partner) player is not filtered.
        if (position == RelativePlayerPosition.Top) {
            return baseList;
        }

        // For other players, in Expert mode don't allow the Very Conservative option.
        if (preferredSkillLevel == AiLevel.Expert) {
            // Copies the kept entries into a new list and leaves baseList unchanged. For example,
            // an Expert-level seat other than Top that is offered one Conservative and one
            // VeryConservative personality receives only the Conservative one.
            List<AIPersonality> filteredList = new ArrayList<>(baseList.size());
            for (AIPersonality personality : baseList) {
                if (((EuchreAIPersonality) personality).getTrumpCallStrategy() != EuchreTrumpCallStrategy.VeryConservative)
                    filteredList.add(personality);
            }
            return filteredList;
        }
        return baseList;
    }

    @Override
    protected AIPersonality makePersonalityFromEntry(AIPlayerJsonEntry entry) {
        // An unrecognized personality name fails at once, with the name in the message, instead of
        // producing a personality with a null type.
        AIPersonalityType type = AIPersonalityType.fromName(entry.personality);
        if (type == null) {
            throw new IllegalStateException("Unknown AIPersonalityType name in AIPlayers.json: '" + entry.personality + "'");
        }

        AiLevel skill = AiLevel.fromIntValue((int) entry.skill);

        // The strategy comes from the entry's gameTuning object. extractRequiredInt throws if that
        // object, or its euchreTrumpCalling value, is absent or null.
        EuchreTrumpCallStrategy strategy =
                EuchreTrumpCallStrategy.fromIntValue(extractRequiredInt(entry.gameTuning, "euchreTrumpCalling"));

        EuchreAIPersonality personality = new EuchreAIPersonality(entry.name, entry.avatar, type, skill, strategy);
        // The default position is optional; when the entry has none, the personality gets no
        // default position.
        if (entry.defaultPosition != null) {
            personality.setDefaultPosition(RelativePlayerPosition.fromIntValue(entry.defaultPosition));
        }
        return personality;
    }

    @Override
    protected AIPersonality personalityFromEncodedString(String encoded) {
        return EuchreAIPersonality.fromEncodedString(encoded);
    }

    @Override
    protected AIPersonalityPlayer createPersonalityPlayer(CardGameAIEngine<?> cardGameAIEngine, AIPersonality personality) {
        return new EuchreAIPersonalityPlayer((EuchreAIEngine)cardGameAIEngine, (EuchreAIPersonality)personality);
    }

    @Override
    public AIPersonality customAIPersonality(RelativePlayerPosition position) {
		AiLevel skillLevel = skillLevel(position);

		EuchreTrumpCallStrategy trumpCallStrategy;
        // The partner's strategy is the int the user stored under ASPartnerTrumpCallStrategy.
        // Custom opponents are Conservative whatever that setting holds.
        if (position == RelativePlayerPosition.Top)
            trumpCallStrategy = EuchreTrumpCallStrategy.fromIntValue(appKeyValueStore.getInt(EuchreGameKeys.ASPartnerTrumpCallStrategy));
		else
			// Other AIs use Conservative calling
            trumpCallStrategy = EuchreTrumpCallStrategy.Conservative;

		return new EuchreAIPersonality(customAIName(position),
                customAIAvatarName(position),
                AIPersonalityType.None,
                skillLevel,
                trumpCallStrategy);
	}

    private static int extractRequiredInt(JSONObject gameTuning, String key) {
        // has() alone would accept an explicit JSON null, so isNull is checked as well. A value
        // that is present but not numeric still yields optInt's default of 0 rather than an
        // exception.
        if (gameTuning == null || !gameTuning.has(key) || gameTuning.isNull(key)) {
            throw new IllegalStateException("Missing required gameTuning key: '" + key + "'");
        }
        return gameTuning.optInt(key);
    }
}
