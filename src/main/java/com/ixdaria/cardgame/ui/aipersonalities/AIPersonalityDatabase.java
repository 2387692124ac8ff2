/*
 * Loads AI personality definitions once from a bundled JSON asset, caches them, and records which
 * personality is chosen for each seat and skill level in a key-value store. Loading parses each
 * array element into an AIPlayerJsonEntry and hands it to the subclass's makePersonalityFromEntry.
 * A selection is saved as the personality's encodedString and read back through the subclass's
 * personalityFromEncodedString. aiPlayerWithEngine joins these: the stored selection for a seat at
 * that seat's skill level, or else the subclass's custom personality, wrapped by
 * createPersonalityPlayer.
 */
package com.ixdaria.cardgame.ui.aipersonalities;

import android.content.Context;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.CardGameAIEngine;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AIPersonalityDatabase {
    private static final String AI_JSON_FILENAME = "AIPlayers.json";

    protected AppKeyValueStore    appKeyValueStore;
    protected Context             appContext;

    /**
     * Null until the first load; a failed load stores an empty immutable list, so the asset is not
     * read again.
     */
    private List<AIPersonality> cached;

    /**
     * The third argument of each injection request is the name of the field to fill; the instance
     * is also registered under AIPersonalityDatabase.class.
     */
    protected AIPersonalityDatabase() {
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");
        DependencyInjector.registerObject(this, AIPersonalityDatabase.class);
    }

    /**
     * Subclasses may supply another source; loadIfNeeded treats a null stream as an empty
     * database.
     */
    protected InputStream getDatabaseInputStream() throws IOException {
        return appContext.getAssets().open(AI_JSON_FILENAME);
    }

    public List<AIPersonality> allPersonalities() {
        loadIfNeeded();
        // Hands out the cached list itself, not a copy.
        return cached != null ? cached : Collections.emptyList();
    }

    /**
     * Matches by enum identity and returns a fresh list, which availablePersonalitiesForPosition
     * then removes entries from.
     */
    public List<AIPersonality> personalitiesWithSkillLevel(final AiLevel level) {
        loadIfNeeded();
        if (cached == null || cached.isEmpty()) return Collections.emptyList();

        final List<AIPersonality> out = new ArrayList<>();
        for (final AIPersonality p : cached) {
            if (p.getSkillLevel() == level) {
                out.add(p);
            }
        }
        return out;
    }

    // Personalities of the given level, minus those already selected for the other AI seats.
    public List<AIPersonality> availablePersonalitiesForPosition(final RelativePlayerPosition position, final AiLevel level) {
        loadIfNeeded();
        final List<AIPersonality> available = personalitiesWithSkillLevel(level);
        if (available.isEmpty()) return available;

        // Each other seat's selection is read at that seat's own skill level, and equals also
        // compares skill levels, so a selection stored at another level never removes anything
        // from this list.
        for (final RelativePlayerPosition candidate : new RelativePlayerPosition[]{ RelativePlayerPosition.Left, RelativePlayerPosition.Top, RelativePlayerPosition.Right }) {
            if (candidate == position) continue;
            final AIPersonality selected = personalityForPosition(candidate);
            if (selected != null) {
                available.removeIf(a -> a.equals(selected));
            }
        }

        return available;
    }

    // Saves any default AI personalities into the key value store if nothing is already saved for that position/level.
    public void saveDefaultPersonalities() {
        // Fills only empty position/level slots; when two personalities share a default seat and
        // level, the first in file order is saved and the second finds it already there.
        for (final AiLevel level : AiLevel.values()) {
            final List<AIPersonality> list = personalitiesWithSkillLevel(level);
            for (final AIPersonality p : list) {
                final RelativePlayerPosition defaultPos = p.getDefaultPosition();
                if (defaultPos == null) {
                    continue;
                }

                final AIPersonality existing = personalityForPosition(defaultPos, level);
                if (existing == null) {
                    selectPersonality(p, defaultPos, level);
                }
            }
        }
    }

    /**
     * Passing null deletes the key, so personalityForPosition returns null for that slot
     * afterwards.
     */
    public void selectPersonality(final AIPersonality personality, final RelativePlayerPosition position, final AiLevel level) {
        final String key = selectedPersonalityKey(position, level);
        if (personality == null) {
            appKeyValueStore.removeKey(key);
        } else {
            appKeyValueStore.setString(key, personality.encodedString());
        }
    }

    public AIPersonality personalityForPosition(final RelativePlayerPosition position, final AiLevel level) {
        final String key = selectedPersonalityKey(position, level);
        final String encodeObj = appKeyValueStore.getString(key);
        if (encodeObj == null) return null;
        return personalityFromEncodedString(encodeObj);
    }

    // Convenience overload.
    public AIPersonality personalityForPosition(final RelativePlayerPosition position) {
        // Uses skillLevel, so Top reads the Expert slot whenever topPlayerIsHumanPartner is true.
        return personalityForPosition(position, skillLevel(position));
    }

    protected abstract AIPersonalityPlayer createPersonalityPlayer(final CardGameAIEngine<?> engine, final AIPersonality personality);

    /**
     * Subclasses may override this; when it is true, skillLevel pins the Top seat to Expert.
     */
    public boolean topPlayerIsHumanPartner() { return true; }
    public abstract AIPersonality customAIPersonality(final RelativePlayerPosition position);

    public AIPersonalityPlayer aiPlayerWithEngine(final CardGameAIEngine<?> engine, final RelativePlayerPosition playerPosition) {
        final AIPersonality personality = personalityForPosition(playerPosition, skillLevel(playerPosition));
        // A seat with no stored selection falls back to the subclass's custom personality.
        final AIPersonality toUse = (personality != null) ? personality : customAIPersonality(playerPosition);
        return createPersonalityPlayer(engine, toUse);
    }

    /**
     * Seats outside Top, Left and Right read nothing, and a missing stored name becomes "Unknown"
     * after a non-fatal report to Crashlytics when it is active. An empty stored name is returned
     * unchanged.
     */
    public String customAIName(final RelativePlayerPosition playerPosition) {
        String customName;
        switch (playerPosition) {
            case Top:   customName = appKeyValueStore.getString("ASAITopKey");   break;
            case Left:  customName = appKeyValueStore.getString("ASAILeftKey");  break;
            case Right: customName = appKeyValueStore.getString("ASAIRightKey"); break;
            default:    customName = null; break;
        }

        if (customName == null) {
            if (AndroidUtils.isCrashlyticsActive()) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("null name for custom player"));
            }
            customName = "Unknown";
        }
        return customName;
    }

    /**
     * Both null and empty values fall back to "avatar_ai".
     */
    public String customAIAvatarName(final RelativePlayerPosition playerPosition) {
        String customAvatarName;
        switch (playerPosition) {
            case Top:   customAvatarName = appKeyValueStore.getString("ASAITopImageKey");   break;
            case Left:  customAvatarName = appKeyValueStore.getString("ASAILeftImageKey");  break;
            case Right: customAvatarName = appKeyValueStore.getString("ASAIRightImageKey"); break;
            default:    customAvatarName = null; break;
        }

        if (customAvatarName != null && !customAvatarName.isEmpty()) {
            return customAvatarName;
        }

        return "avatar_ai";
    }

    /**
     * Every non-Top seat shares one stored difficulty number, converted through
     * AiLevel.fromIntValue.
     */
    public AiLevel skillLevel(final RelativePlayerPosition playerPosition) {
        if (playerPosition == RelativePlayerPosition.Top && topPlayerIsHumanPartner()) {
            return AiLevel.Expert;
        }
        final int level = appKeyValueStore.getInt("ASDifficultyKey");
        return AiLevel.fromIntValue(level);
    }

    /**
     * Entries are gathered into a local list and cached only after all have parsed, so one bad
     * element or read error yields an empty cache rather than a partial one.
     */
    private void loadIfNeeded() {
        if (cached != null) return;

        InputStream in = null;
        try {
            in = getDatabaseInputStream();
            if (in == null) {
                cached = Collections.emptyList();
                return;
            }

            final String jsonText = readAllUtf8(in);
            final JSONArray arr = new JSONArray(jsonText);

            final List<AIPersonality> personalities = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject obj = arr.getJSONObject(i);

                // Missing string fields become null, a missing skill becomes 0, and optJSONObject
                // gives null when gameTuning is absent or is not an object.
                final String name = obj.optString("name", null);
                final long skill = obj.optLong("skill", 0);
                final String personalityStr = obj.optString("personality", null);
                final JSONObject gameplay = obj.optJSONObject("gameTuning");
                final String avatar = obj.optString("avatar", null);

                Integer defaultPosition = null;
                // defaultPosition stays null when the key is absent or JSON null; a value that is
                // not a number makes getInt throw JSONException, which empties the whole cache.
                if (obj.has("defaultPosition") && !obj.isNull("defaultPosition")) {
                    defaultPosition = obj.getInt("defaultPosition");
                }

                personalities.add(makePersonalityFromEntry(
                        new AIPlayerJsonEntry(name, skill, personalityStr, gameplay, avatar, defaultPosition)));
            }

            cached = personalities;
        } catch (IOException | JSONException e) {
            cached = Collections.emptyList();
        } finally {
            // The stream is closed on every path, and a failure while closing is ignored.
            if (in != null) {
                try { in.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Bytes are decoded only once, at the end, so a multi-byte UTF-8 character split across two 8
     * KiB reads is still decoded correctly. The stream is not closed here; loadIfNeeded closes it.
     */
    private static String readAllUtf8(final InputStream in) throws IOException {
        final BufferedInputStream bis = new BufferedInputStream(in);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[8 * 1024];

        int read;
        while ((read = bis.read(buf)) != -1) {
            out.write(buf, 0, read);
        }

        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Example: Left at Expert gives "SelectedPersonalityLeftExpert"; because the key is built from
     * enum constant names, renaming a constant orphans stored selections.
     */
    public String selectedPersonalityKey(final RelativePlayerPosition position, final AiLevel level) {
        return "SelectedPersonality" + position.name() + level.name();
    }

    // Hooks for subclasses
    protected abstract AIPersonality personalityFromEncodedString(final String encoded);
    protected abstract AIPersonality makePersonalityFromEntry(AIPlayerJsonEntry object);

    public void setAppKeyValueStore(AppKeyValueStore value) {
        appKeyValueStore = value;
    }

    public void setAppContext(Context value) {
        appContext = value;
    }

    /**
     * Raw values from one JSON element, before the subclass turns them into a personality;
     * defaultPosition is the unconverted number from the file.
     */
    public static final class AIPlayerJsonEntry {
        public final String     name;
        public final long       skill;
        public final String     personality;
        public final JSONObject gameTuning;
        public final String     avatar;
        public final Integer    defaultPosition; // nullable

        public AIPlayerJsonEntry(final String name, final long skill, final String personality, final JSONObject gameTuning, final String avatar, final Integer defaultPosition) {
            this.name = name;
            this.skill = skill;
            this.personality = personality;
            this.gameTuning = gameTuning;
            this.avatar = avatar;
            this.defaultPosition = defaultPosition;
        }
    }
}
