/*
 * Holds one AI opponent's identity (name, avatar name, personality type and skill level) plus an
 * optional default seat, and serializes it two ways: by keyed fields through a Coder, and as a
 * colon-separated string written by encodedString and read back by decodeBaseFields. Subclasses
 * append their own fields after the four base fields and read them back from
 * DecodedBaseFields.parts. Equality and hashing cover the concrete class and the four coded
 * fields, not the default seat.
 */
package com.ixdaria.cardgame.ui.aipersonalities;

import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;

import java.util.Objects;

public abstract class AIPersonality implements Codable {

    private AIPersonalityType type;
    private String name;
    private String avatarName;

    private AiLevel skillLevel;

    /**
     * Only the setter changes this; it is left out of the Coder form, the string form, equals and
     * hashCode, so it does not survive either encoding.
     */
    private RelativePlayerPosition defaultPosition = null;

    /**
     * Used both to join in encodedString and to split in decodeBaseFields.
     */
    public static final char ENCODING_SEPARATOR = ':';

    private static final class Keys {

        private static final String NAME = "name";
        private static final String AVATAR_NAME = "avatarName";

        private static final String AI_PERSONALITY_TYPE = "aiPersonalityType";
        private static final String SKILL_LEVEL = "skillLevel";
    }

    /**
     * Leaves every field null until initializeWithCoder fills them.
     */
    public AIPersonality() {}    // For Codable

    public AIPersonality(final String name, final String avatarName, final AIPersonalityType type, final AiLevel skillLevel)
    {
        this.name = name;
        this.avatarName = avatarName;
        this.type = type;
        this.skillLevel = skillLevel;
    }

    public String getName() {
        return name;
    }

    public String getAvatarName() {
        return avatarName;
    }

    public AIPersonalityType getType() {
        return type;
    }

    public AiLevel getSkillLevel() {
        return skillLevel;
    }

    public RelativePlayerPosition getDefaultPosition() {
        return defaultPosition;
    }

    public void setDefaultPosition(final RelativePlayerPosition defaultPosition) {
        this.defaultPosition = defaultPosition;
    }

    /**
     * Returns an empty string unless a subclass overrides it.
     */
    public String otherPlayerViewText() { return ""; }

    // Coding.
    @Override
    public void initializeWithCoder(final Coder coder) {
        final String name = (String)coder.decodeObject(Keys.NAME);
        final String avatarName = (String)coder.decodeObject(Keys.AVATAR_NAME);

        this.name = name;
        this.avatarName = avatarName;

        this.type = coder.decodeEnum(Keys.AI_PERSONALITY_TYPE, AIPersonalityType.class);
        this.skillLevel = coder.decodeEnum(Keys.SKILL_LEVEL, AiLevel.class);
    }

    @Override
    public void encodeWithCoder(final Coder coder) {
        coder.encodeObject(Keys.NAME, name);
        coder.encodeObject(Keys.AVATAR_NAME, avatarName);

        coder.encodeEnum(Keys.AI_PERSONALITY_TYPE, type);
        coder.encodeEnum(Keys.SKILL_LEVEL, skillLevel);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof makes two different subclasses with
        // identical base fields unequal; hashCode mixes in getClass to stay consistent with this.
        if (o == null || getClass() != o.getClass()) return false;
        final AIPersonality that = (AIPersonality) o;
        return
            Objects.equals(name, that.name) &&
            Objects.equals(avatarName, that.avatarName) &&
            type == that.type &&
            Objects.equals(skillLevel, that.skillLevel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), name, avatarName, type, skillLevel);
    }


    // ********** *************************** ********** //
    // ********** Encoding helpers for subclasses ********** //
    // Encoded form: name:avatarName:typeInt:skillLevelInt, followed by any subclass fields.

    public static final class DecodedBaseFields {
        public final String name;
        public final String avatarName;
        public final AIPersonalityType type;
        public final AiLevel skillLevel;

        public final String[] parts;

        public DecodedBaseFields(String name, String avatarName, AIPersonalityType type, AiLevel skillLevel, String[] parts) {
            this.name = name;
            this.avatarName = avatarName;
            this.type = type;
            this.skillLevel = skillLevel;
            this.parts = parts;
        }
    }

    /**
     * Returns null for null input, fewer than four parts or a type number that fromIntValue
     * rejects; a non-numeric third or fourth part throws NumberFormatException from parseInt.
     * Example: "P:av:3:1:x" gives five parts, with parts[4] = "x" left for the subclass.
     */
    public static DecodedBaseFields decodeBaseFields(String s) {
        if (s == null) return null;
         
        // The -1 limit keeps trailing empty strings, so "P:av:3:1:" yields five parts with an
        // empty last one instead of four.
        final String[] parts = s.split(String.valueOf(ENCODING_SEPARATOR), -1);
        if (parts.length < 4) return null;

        final String name = parts[0];
        final String avatarName = parts[1];
        final int typeInt = Integer.parseInt(parts[2]);
        final int levelInt = Integer.parseInt(parts[3]);

        final AIPersonalityType type = AIPersonalityType.fromIntValue(typeInt);
        if (type == null) return null;

        // Unlike the type, the skill level is not null-checked; whatever fromIntValue returns is
        // passed on.
        final AiLevel skillLevel = AiLevel.fromIntValue(levelInt);

        return new DecodedBaseFields(name, avatarName, type, skillLevel, parts);
    }

    /**
     * A null type is written as None's number and a null skill level as 0, so both numeric fields
     * are always present; only these four fields are produced, and subclass fields must be
     * appended after them.
     */
    public String encodedString() {
        final AIPersonalityType effectiveType = (type != null) ? type : AIPersonalityType.None;
        final int skillInt = (skillLevel != null) ? skillLevel.intValue() : 0;
        return String.join(String.valueOf(ENCODING_SEPARATOR),
                name, 
                avatarName,
                String.valueOf(effectiveType.intValue()),
                String.valueOf(skillInt)
        );
    }
}
