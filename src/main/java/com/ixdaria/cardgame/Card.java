/*
 * A playing card as a suit and rank pair, with a two-character text code, a JSON form, ordering by
 * rank then suit, and a compact integer id used as its hash code.
 */
package com.ixdaria.cardgame;

import com.ixdaria.json.JsonSerializable;

import java.io.Serializable;

public class Card implements Comparable<Card>, JsonSerializable, Serializable {
    private Suit suit;
    private Rank rank;

    public Card(Suit suit, Rank rank) {
        this.suit = suit;
        this.rank = rank;
    }

    /**
     * The default card has suit None, which makes getId and hashCode return -1.
     */
    public Card() {
        suit = Suit.None;
        rank = Rank.Ace;
    }

    // String is: rank then suit
    // e.g, Ace of Spades is "AS" and 4 of hearts is "4H"
    //
    public Card(String code) {
        // The code needs at least two characters or substring throws; any characters after the
        // second are ignored.
        String rankString = code.substring(0, 1);
        String suitString = code.substring(1, 2);

        rank = Rank.rankForString(rankString);
        suit = Suit.suitForLetter(suitString);
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (object instanceof Card) {
            Card other = (Card)object;

            if (other.getSuit() == suit && other.getRank() == rank) {
                return true;
            }
        }

        return false;
    }

    public Suit getSuit() {
        return suit;
    }

    public Rank getRank() {
        return rank;
    }

    public String getSuitLetterString() {
        return suit.letterString();
    }

    public String getRankString() {
        return rank.stringValue();
    }

    @Override
    public int compareTo(Card other) {
        // Rank decides first by its int value; suit ordinal only breaks ties, so two cards of
        // equal rank sort by where their suits are declared.
        if (other.getRank().intValue() > this.rank.intValue()) {
            return -1;
        } else if (other.getRank().intValue() < this.rank.intValue()) {
            return 1;
        }

        if (other.getSuit().ordinal() > this.suit.ordinal()) {
            return -1;
        } else if (other.getSuit().ordinal() < this.suit.ordinal()) {
            return 1;
        }

        return 0;
    }

    //region JsonSerializable

    @Override
    public Object toJsonProxy() {
        return getRankString() + suit.toString().substring(0, 1);
    }

    @Override
    public void initializeWithJsonProxy(Object proxy) {
        String cardString = (String)proxy;

        // An unmatched rank or suit letter leaves the current field unchanged rather than failing.
        for (Rank rank : Rank.values()) {
            if (cardString.substring(0, 1).equals(rank.stringValue())) {
                this.rank = rank;
                break;
            }
        }

        for (Suit suit : Suit.values()) {
            if (cardString.substring(1, 2).equals(suit.toString().substring(0, 1))) {
                this.suit = suit;
                break;
            }
        }
    }

    //endregion

    public String toString() {
        return rank.stringValue() + suit.letterString();
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since equal cards share suit and rank and so share an id.
        return getId();
    }

    public int getId() {
        if (suit == Suit.None) {
            return -1;
        }

        // Compact index from suit and rank
        return (suit.intValue() * 13) + (rank.intValue() - 2);
    }

    public SuitColor getColor() {
        return suit.getColor();
    }

    public String getLogDescription() {
        return String.format("%s%s", getRankString(), getSuitLetterString());
    }

    public String getDescription() {
        return String.format("%s%s", getRankString(), suit.symbolString());
    }

    public String getLongDescription() {
        return String.format("%s of %s", rank.name(), suit.name());
    }
}
