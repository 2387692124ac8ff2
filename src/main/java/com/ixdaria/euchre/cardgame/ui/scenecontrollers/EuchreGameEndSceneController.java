/*
 * Chooses the card drawn beside each character of the end-of-game text, from one list after a win
 * and another after a loss. The text's length and the character index together pick a position,
 * wrapping around when the text is longer than the list.
 */
package com.ixdaria.euchre.cardgame.ui.scenecontrollers;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.ui.scenecontrollers.GameEndSceneController;

import java.util.Arrays;
import java.util.List;

public class EuchreGameEndSceneController extends GameEndSceneController<EuchreGame>
{
	/**
	 * Spades and clubs in Euchre trump order: both black jacks, then the remaining spades and
	 * clubs from ace down to nine.
	 */
	private List<Card> victoryCards = Arrays.asList(
			new Card(Suit.Spades, Rank.Jack),
			new Card(Suit.Clubs, Rank.Jack),
			new Card(Suit.Spades, Rank.Ace),
			new Card(Suit.Spades, Rank.King),
			new Card(Suit.Spades, Rank.Queen),
			new Card(Suit.Spades, Rank.Ten),
			new Card(Suit.Spades, Rank.Nine),
			new Card(Suit.Clubs, Rank.Ace),
			new Card(Suit.Clubs, Rank.King),
			new Card(Suit.Clubs, Rank.Queen),
			new Card(Suit.Clubs, Rank.Ten),
			new Card(Suit.Clubs, Rank.Nine)
			);
	
	/**
	 * Holds the same two suits in ascending order with no jacks, so a loss shows weak cards first.
	 */
	private List<Card> defeatCards = Arrays.asList(
			new Card(Suit.Spades, Rank.Nine),
			new Card(Suit.Spades, Rank.Ten),
			new Card(Suit.Spades, Rank.Queen),
			new Card(Suit.Spades, Rank.King),
			new Card(Suit.Spades, Rank.Ace),
			new Card(Suit.Clubs, Rank.Nine),
			new Card(Suit.Clubs, Rank.Ten),
			new Card(Suit.Clubs, Rank.Queen),
			new Card(Suit.Clubs, Rank.King),
			new Card(Suit.Clubs, Rank.Ace)
			);
	
	@Override
	public Card getDisplayCard(boolean win, int index, String victoryText)
	{
		List<Card> cards = win ? victoryCards : defeatCards;
		// Counts from the end of the text: a text of 8 characters at index 0 gives 7 % 12 = 7, the
		// ace of clubs after a win, or 7 % 10 = 7, the queen of clubs after a loss. The index must
		// stay below the text length, since a negative remainder is not a valid list position.
		return cards.get((victoryText.length() - index - 1) % cards.size());
	}
}
