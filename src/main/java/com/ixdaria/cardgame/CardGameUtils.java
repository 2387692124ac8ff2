/*
 * Shuffles decks and draws random ints, with debug overrides. When the DEBUG system property is
 * set, flags in CardGameDebugConstants can make the shuffle replay a fixed number table, load a
 * preset deck or use a seeded Random. Without DEBUG, the shuffle uses the platform shuffle and
 * RandomUtil. The fixed table and its cursor are static state that both methods share, so the
 * outcome of a debug shuffle depends on how many random ints were drawn before it.
 */
package com.ixdaria.cardgame;

import com.janoside.util.RandomUtil;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardGameUtils {
    private static final Logger logger = LoggerFactory.getLogger("CardGameUtils");

    /**
     * The deck is changed in place. Precedence runs: test data, then the preset array, then the
     * preset string, then the seeded shuffle, then a plain shuffle.
     */
    public static void shuffleDeck(List<Card> cards) {
        if (System.getProperty("DEBUG") != null && CardGameDebugConstants.UseTestRandomData) {
            // Runs a Fisher–Yates shuffle from the end of the list. Each j comes from randomInt(i
            // + 1), so it lies in 0..i, and each position swaps with itself or an earlier card.
            for (int i = cards.size() - 1; i > 0; i--) {
                int j = CardGameUtils.randomInt(i + 1);
                Card tmp = cards.get(j);
                cards.set(j, cards.get(i));
                cards.set(i, tmp);
            }
        } else {
            if (System.getProperty("DEBUG") != null && CardGameDebugConstants.PreShuffledDeck != null) {
                // The incoming cards are discarded and rebuilt from the preset, so the list size
                // afterwards is the preset's length and not the input's.
                cards.clear();
                for (String str: CardGameDebugConstants.PreShuffledDeck) {
                    cards.add(new Card(str));
                }
            } else if (System.getProperty("DEBUG") != null && CardGameDebugConstants.PreShuffledDeckString != null && !CardGameDebugConstants.PreShuffledDeckString.isEmpty()) {

                cards.clear();
                for (String str: CardGameDebugConstants.PreShuffledDeckString.split(",")) {
                    cards.add(new Card(str));
                }

            } else if (System.getProperty("DEBUG") != null && CardGameDebugConstants.SeededShuffling) {
                // A seed of 0 means pick a random seed
                int shuffleSeed = CardGameDebugConstants.SeededShufflingSeed != 0
                    ? CardGameDebugConstants.SeededShufflingSeed
                    : RandomUtil.randomInt();

                Collections.shuffle(cards, new Random(shuffleSeed));
                logger.debug("ASDebugging: seeded shuffle: on, seed={}, deck={}", shuffleSeed, cards);
            } else {
                logger.debug("ASDebugging: seeded shuffle: off");
                Collections.shuffle(cards);
            }
        }
    }

    /**
     * A given seed and input order always produce the same order, because Random is deterministic
     * for a seed.
     */
    public static void shuffleDeck(List<Card> cards, long shuffleSeed) {
        Collections.shuffle(cards, new Random(shuffleSeed));
    }
    /**
     * With test data on, this returns the next table value modulo maxInt. For example, the first
     * call with maxInt 10 returns 53168 % 10 = 8. The cursor wraps after the last of the 47
     * values. The values are positive, so a positive maxInt gives 0 to maxInt-1, and a maxInt of 0
     * throws ArithmeticException.
     */
    public static int randomInt(int maxInt) {
        if (System.getProperty("DEBUG") != null && CardGameDebugConstants.UseTestRandomData) {
            if (UseTestRandomData_vals == null) {
                UseTestRandomData_vals = new long[] {
                        53168,83784,44965,2431,60799,81871,16815,14675,93362,89155,69566,82422,37250,77561,77291,730,
                        80893,14658,73724,27422,33206,28092,63105,30700,67036,74740,15065,35634,20489,68855,39829,49210,
                        43729,10644,55828,15368,11226,38063,59054,92176,65962,92452,94317,84978,40508,68278,56820
                };
            }

            long ret = UseTestRandomData_vals[UseTestRandomData_valsIndex];
            UseTestRandomData_valsIndex = (UseTestRandomData_valsIndex + 1) % UseTestRandomData_vals.length;
            return (int)(ret % maxInt);
        }
        else {
            return RandomUtil.randomInt(maxInt);
        }
    }

    /**
     * The table is created lazily on first use and then kept. The index persists across calls and
     * only resets when the class reloads.
     */
    private static long[] UseTestRandomData_vals = null;
    private static int UseTestRandomData_valsIndex = 0;
}
