/*
 * Debug switches, preset decks, seeds and sample scores, all held as mutable static fields that
 * other code reads to change how games run. The shuffle in CardGameUtils reads UseTestRandomData,
 * PreShuffledDeck, PreShuffledDeckString, SeededShuffling and SeededShufflingSeed, and only when
 * the DEBUG system property is set. The public fields are not final, so code or a debugger can
 * change them while the program runs. Card strings use a rank character followed by a suit letter
 * that matches Suit.letterString.
 */
package com.ixdaria.cardgame;

import com.ixdaria.games.state.PlayerPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardGameDebugConstants {
    public static boolean AlwaysShowSurveyDialog = false;
    public static boolean AlwaysShowAchievementsTour = false;
    public static boolean AlwaysShowMultiplayerTour = false;
    public static boolean AlwaysShowGDPRDialog = false;
    public static boolean AlwaysShowOutOfTokensDialog = false;
    public static boolean FakeMultiplayerInSinglePlayer = false;
    /**
     * In the shuffle this is checked before the preset decks and the seeded shuffle, so while it
     * is on those are ignored. It also feeds CardGameUtils.randomInt from a fixed table.
     */
    public static boolean UseTestRandomData = false;

    public static boolean ForceNonRandomAI = false;
    public static boolean ForceAutoplay = false;


    public static boolean ForceShowFullscreenAdCloseButton = false;
    public static boolean ForceAlwaysShowBootButtons = false;
    public static boolean ShowOnTableScoresOnGameStart = false;

    public static boolean ShowPeriodicFakeChatMessages = false;
    /**
     * Kept as a long with no unit in the shown code.
     */
    public static long ShowPeriodicFakeChatMessagesPeriod = 2000;
    public static boolean EndGameAfterOneHand = false;
    public static boolean EndGameNever = false;

    public static boolean EndGameAfterDeal = false;
    public static boolean EndGameAfterALongTime = false;

    /**
     * These seeds are private, so they can only reach the public seed fields below by editing this
     * class.
     */
    private static final int Hearts_SeededDealerSelectionSeed_BottomPlayerDeals = 2;
    private static final int Hearts_SeededDealerSelectionSeed_LeftPlayerDeals = 1;
    private static final int Hearts_SeededDealerSelectionSeed_RightPlayerDeals = 3;
    private static final int Hearts_SeededDealerSelectionSeed_TopPlayerDeals = 7;

    private static final int Euchre_SeededDealerSelectionSeed_BottomPlayerDeals = -715100014;
    private static final int Euchre_SeededDealerSelectionSeed_LeftPlayerDeals = 1723966656;
    private static final int Euchre_SeededDealerSelectionSeed_RightPlayerDeals = -90368072;
    private static final int Euchre_SeededDealerSelectionSeed_TopPlayerDeals = 1144631836;

    /**
     * These are also private; SeededShufflingSeed does not read them, so using one means copying
     * it into that field.
     */
    private static final int Euchre_SeededShufflingSeed_NoOneOrdersUp = -825843282;
    private static final int Euchre_SeededShufflingSeed_HeartsTopOfKitty = 20177065;
    private static final int Euchre_SeededShufflingSeed_ClubsTopOfKitty = 186090992;
    private static final int Euchre_SeededShufflingSeed_DiamondsTopOfKitty = -801060648;
    private static final int Euchre_SeededShufflingSeed_SpadesTopOfKitty = 1581340154;

    public static boolean Euchre_DontOrderUpTrump = false;
    public static boolean Euchre_DontCallTrump = false;

    public static boolean Euchre_FastAI = false;

    /**
     * Nothing in the shown shuffle reads this flag.
     */
    public static boolean SeededDealerSelection = true;

    /**
     * This is true by default, but it takes effect only when DEBUG is set, UseTestRandomData is
     * off and both preset decks are null or empty.
     */
    public static boolean SeededShuffling = true;

    /**
     * There is no initializer, so the value is 0 until it is assigned.
     */
    public static int SeededDealerSelectionSeed;

    /**
     * There is no initializer, so the value is null until it is assigned.
     */
    public static PlayerPosition InitialDealerPosition;

    public static boolean Hearts_ShowDebugScore = false;

    /**
     * Holds twelve maps, each keyed 0 to 3. From one map to the next, no key's value ever drops.
     * For example, key 2 goes 3, 30, 32, ..., 102, and the last three maps are identical.
     * Double-brace initialization builds anonymous subclasses of ArrayList and HashMap.
     */
    public static List<Map<Integer, Integer>> Hearts_DebugScore = new ArrayList<Map<Integer, Integer>>() {
        {
            add(new HashMap<Integer, Integer>() {
                {
                    put(0, 1);
                    put(1, 2);
                    put(2, 3);
                    put(3, 4);
                }
            });
            add(new HashMap<Integer, Integer>() {
                {
                    put(0, 10);
                    put(1, 4);
                    put(2, 30);
                    put(3, 6);
                }
            });
            add(new HashMap<Integer, Integer>() {
                {
                    put(0, 11);
                    put(1, 6);
                    put(2, 32);
                    put(3, 6);
                }
            });
            add(new HashMap<Integer, Integer>() {
                {
                    put(0, 21);
                    put(1, 7);
                    put(2, 34);
                    put(3, 6);
                }
            });
            add(new HashMap<Integer, Integer>() {
                {
                    put(0, 25);
                    put(1, 8);
                    put(2, 35);
                    put(3, 6);
                }
            });
            add(new HashMap<Integer, Integer>() {
                {
                    put(0, 30);
                    put(1, 10);
                    put(2, 60);
                    put(3, 8);
                }
            });
            add(new HashMap<Integer, Integer>() {
                {
                    put(0, 31);
                    put(1, 20);
                    put(2, 100);
                    put(3, 16);
                }
            });
            add(new HashMap<Integer, Integer>() {
                {
                    put(0, 33);
                    put(1, 22);
                    put(2, 101);
                    put(3, 18);
                }
            });
            add(new HashMap<Integer, Integer>() {
                {
                    put(0, 38);
                    put(1, 28);
                    put(2, 102);
                    put(3, 40);
                }
            });
            add(new HashMap<Integer, Integer>() {
                {
                    put(0, 70);
                    put(1, 43);
                    put(2, 102);
                    put(3, 43);
                }
            });
            add(new HashMap<Integer, Integer>() {
                {
                    put(0, 70);
                    put(1, 43);
                    put(2, 102);
                    put(3, 43);
                }
            });
            add(new HashMap<Integer, Integer>() {
                {
                    put(0, 70);
                    put(1, 43);
                    put(2, 102);
                    put(3, 43);
                }
            });
        }
    };

    // Fixed deck orders for reproducing specific hands in debug builds
    public static String[] PreShuffledDeck_Hearts_Moonshot = new String[]{
        "2C", "3C", "4C", "5C", "6C", "7C", "8C", "9C",

        "TC", "JC", "QC", "KC",

        "5H",

        "AC", "AS", "KS", "QS", "AH", "KH", "QH", "JH",
        "TH",

        "9H", "8H", "7H", "6H", "2S", "3S", "4S", "5S",

        "6S", "7S", "8S", "9S", "TS", "JS", "2H", "3H", "4H",

        "2D", "3D", "4D", "5D", "6D", "7D", "8D", "9D", "TD", "JD", "QD", "KD",

        "AD"
    };


    /**
     * Holds the same 52 cards as the Moonshot deck, except that AS, KS and QS swap places with 3S,
     * 4S and 5S.
     */
    public static String[] PreShuffledDeck_Hearts_FastAutoplay = new String[]{
        "2C", "3C", "4C", "5C", "6C", "7C", "8C", "9C",

        "TC", "JC", "QC", "KC",

        "5H",

        "AC", "3S", "4S", "5S", "AH", "KH", "QH", "JH",
        "TH",

        "9H", "8H", "7H", "6H", "2S", "AS", "KS", "QS",

        "6S", "7S", "8S", "9S", "TS", "JS", "2H", "3H", "4H",

        "2D", "3D", "4D", "5D", "6D", "7D", "8D", "9D", "TD", "JD", "QD", "KD",

        "AD"
    };

    /**
     * When this is non-null, the shuffle replaces the whole deck with these cards in array order.
     * This check runs before PreShuffledDeckString, so it wins if both are set.
     */
    public static String[] PreShuffledDeck =
        null;

    /**
     * Holds 24 comma-separated cards, 9 through A in each of clubs, diamonds, hearts and spades.
     * The shuffle only reads PreShuffledDeckString, so this list is used only if it is assigned
     * there.
     */
    public static String PreShuffledDeckString_Euchre_CardsInOrder = "9C,TC,JC,QC,KC,AC,9D,TD,JD,QD,KD,AD,9H,TH,JH,QH,KH,AH,9S,TS,JS,QS,KS,AS";

    /**
     * This is split on commas with no trimming, so "9C, TC" would produce " TC". An empty string
     * is skipped just like null.
     */
    public static String PreShuffledDeckString =
        null;

    public static boolean SkipAIThinking = false;

    public static boolean StartGameWithFullscreenAd = false;

    public static boolean ResetAchievements = false;

    /**
     * 0 is the sentinel that makes the shuffle draw a fresh random seed and log it, so you can
     * copy a logged seed back here.
     */
    public static int SeededShufflingSeed = 0; // change this to reproduce a specific shuffle
}
