/*
 * Extends the shared AI personality with a trump-calling strategy and carries that strategy
 * through each persistence path: coder encoding, the colon-joined encoded string, equality and
 * hashing. fromEncodedString lets the base decoder read the leading fields, then reads the
 * strategy's int value from the fifth part. This mirrors encodedString, which appends that value
 * after the base string.
 */
package com.ixdaria.euchre.aipersonalities;

import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.euchre.EuchreTrumpCallStrategy;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonality;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityType;
import com.ixdaria.coding.Coder;

import java.util.Objects;

public class EuchreAIPersonality extends AIPersonality {

    private EuchreTrumpCallStrategy trumpCallStrategy;

    // For de-serialization
    public EuchreAIPersonality() {}

	public EuchreAIPersonality(String name, String avatarName, AIPersonalityType type, AiLevel skillLevel, EuchreTrumpCallStrategy strategy) {
		super(name, avatarName, type, skillLevel);
		this.trumpCallStrategy = strategy;
	}

	public EuchreTrumpCallStrategy getTrumpCallStrategy() {
		return trumpCallStrategy;
	}

	@Override
	public void initializeWithCoder(Coder coder) {
		// Reads the same key that encodeWithCoder writes.
		trumpCallStrategy = coder.decodeEnum(Keys.TRUMP_CALL_STRATEGY, EuchreTrumpCallStrategy.class);

		super.initializeWithCoder(coder);
	}

	@Override
	public void encodeWithCoder(Coder coder) {
		coder.encodeEnum(Keys.TRUMP_CALL_STRATEGY, trumpCallStrategy);

		super.encodeWithCoder(coder);
	}

	@Override
	public String otherPlayerViewText() {
		// Needs a strategy to be set, either by the full constructor or by initializeWithCoder.
		return "Trump Calling: " + trumpCallStrategy.getDisplayName();
	}

	//
	// AIPersonality overrides.
	//

	static public EuchreAIPersonality fromEncodedString(String encoded) {
		DecodedBaseFields base = decodeBaseFields(encoded);
		// Returns null when the base fields can't be decoded or when fewer than five parts exist,
		// for example a string encoded without the strategy field.
		if (base == null || base.parts.length < 5) return null;

		// Integer.parseInt throws NumberFormatException if the fifth part is not an integer.
		EuchreTrumpCallStrategy strategy = EuchreTrumpCallStrategy.fromIntValue(Integer.parseInt(base.parts[4]));

		return new EuchreAIPersonality(
            base.name,
            base.avatarName,
            base.type,
			base.skillLevel,
            strategy);
	}

	@Override
	public String encodedString() {
		return super.encodedString() + ":" + trumpCallStrategy.intValue();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		EuchreAIPersonality that = (EuchreAIPersonality)o;
        // Enum constants are singletons, so comparing with == is enough.
        return trumpCallStrategy == that.trumpCallStrategy;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), trumpCallStrategy);
	}

	//
	// Internal classes, methods
	//

	private static final class Keys {
        private static final String TRUMP_CALL_STRATEGY = "trumpCallStrategy";
    }
}
