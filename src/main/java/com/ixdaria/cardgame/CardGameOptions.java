/*
 * Game options, namely the AI level and game speed, with defaults Hard and 1. The options can come
 * from a loose map, be saved and restored through a Coder, or be exported as JSON.
 */
package com.ixdaria.cardgame;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;
import com.janoside.json.JsonObject;

import java.util.Map;

public class CardGameOptions implements Codable {
    protected AiLevel aiLevel = AiLevel.Hard;
    protected float gameSpeed = 1.f;

    /**
     * Any Number counts, and it is tested by truncating with longValue. So 2 gives true, while 0.5
     * truncates to 0 and gives false. A non-number or null gives defaultValue.
     */
    protected static boolean booleanValue(Object o, boolean defaultValue) {
        if (o != null && o instanceof Number) {
            return 0 != ((Number)o).longValue();
        }

        return defaultValue;
    }

    /**
     * A Number is truncated toward zero, so 2.9 gives 2. A non-number or null gives defaultValue.
     */
    protected static int intValue(Object o, int defaultValue) {
        if (o != null && o instanceof Number) {
            return ((Number) o).intValue();
        }
        return defaultValue;
    }


    public CardGameOptions() {

    }

    /**
     * Only "aiLevel" is read. A missing key, a non-number value or a number that no AiLevel has
     * leaves the default Hard. A null map throws at containsKey.
     */
    public CardGameOptions(Map<String, Object> options) {
        this();

        if (options.containsKey("aiLevel")) {
            if (options.get("aiLevel") instanceof Number) {
                int aiLevelValue = ((Number) options.get("aiLevel")).intValue();

                for (AiLevel level : AiLevel.values()) {
                    if (level.intValue() == aiLevelValue) {
                        aiLevel = level;
                        break;
                    }
                }
            }
        }
    }

    public AiLevel getAiLevel() {
        return aiLevel;
    }
    public void setAiLevel(AiLevel aiLevel) {
        this.aiLevel = aiLevel;
    }

    public float getGameSpeed() {
        return gameSpeed;
    }

    public void setGameSpeed(float gameSpeed) {
        this.gameSpeed = gameSpeed;
    }

    @Override
    public void initializeWithCoder(Coder coder) {
        // gameSpeed is decoded unconditionally, while the AI level is not. If neither key exists,
        // the level stays Hard. The aiLevelV2 key is checked first because the legacy key can hold
        // Hard in place of Expert.
        gameSpeed = coder.decodeFloat("gameSpeed");

        if (coder.containsKey("aiLevelV2")) {
            aiLevel = coder.decodeEnum("aiLevelV2", AiLevel.class);
        }
        else if (coder.containsKey("aiLevel")) {
            aiLevel = coder.decodeEnum("aiLevel", AiLevel.class);
        }
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        coder.encodeFloat("gameSpeed", gameSpeed);

        // Expert is stored as Hard under the legacy key; aiLevelV2 keeps the exact level
        coder.encodeEnum("aiLevel", aiLevel == AiLevel.Expert ? AiLevel.Hard : aiLevel);
        coder.encodeEnum("aiLevelV2", aiLevel);
    }


    /**
     * The speed goes out under "speed", not the "gameSpeed" key the coder uses, so consumers of
     * this JSON and of coded data need different keys.
     */
    public JsonObject toJson() {
        final JsonObject json = new JsonObject();
        json.put("aiLevel", aiLevel);
        json.put("speed", gameSpeed);
        return json;
    }
}
