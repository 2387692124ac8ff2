/*
 * Arranges the local player's cards on screen for Euchre. organizeBottomPlayersCards sorts the
 * scene's PlayerCards nodes with the same comparator used by sortLocalPlayerCardNodes, then
 * submits per-card animations that fan them around their parents. It collects every animation in
 * one FinishableSet so callers can wait for the whole layout to finish. A full hand is five cards.
 */
package com.ixdaria.euchre.cardgame.ui.scenecontrollers;

import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.euchre.EuchreGame;
import com.ixdaria.cardgame.euchre.EuchreHand;
import com.ixdaria.cardgame.euchre.EuchreUtils;
import com.ixdaria.cardgame.ui.scenecontrollers.HandController;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EuchreHandController extends HandController<EuchreGame>
{
	@Override
	public FinishableSet fanOutLocalPlayerCards(CardGameHand cardGameHand)
	{
		return fanOutLocalPlayerCardsInternal(cardGameHand, true);
	}

	@Override
	public Finishable organizeBottomPlayersCards(CardGameHand cardGameHand)
	{
		EuchreHand hand = (EuchreHand)cardGameHand;
		
		FinishableSet aggregateAnim = new FinishableSet();
		aggregateAnim.setName("EuchreHandController.organizeBottomPlayersCards");
		
		List<SceneNode> playerCardNodes = (List<SceneNode>)scene.getSceneNodeGroupByName("PlayerCards");
		
		// Parent roll angles run from +rollAngle down in steps of angleInBetween, centring the
		// fan. With a fan angle of 10 and 5 cards the rolls are 20, 10, 0, -10, -20; with 6 cards
		// the step shrinks to 8.5 and starts at 8.5*5/2 = 21.25.
		float angleInBetween = getCardFanAngle();
		float rollAngle = 0.0f;
		int numPlayerCardNodes = playerCardNodes.size();
		if (numPlayerCardNodes == 1)
		{
			rollAngle = 0.0f;
			angleInBetween = 0.0f;
		}
		else
		{
			// tighten the fan when there are more cards than a full hand
			if (numPlayerCardNodes > 5)
			{
				angleInBetween -= 1.5f;
			}
			rollAngle = angleInBetween * (numPlayerCardNodes - 1);
			rollAngle /= 2.0f;
		}
		
		// Sorts the scene's own group list in place, so later reads of PlayerCards see the new
		// order.
		Collections.sort(playerCardNodes, getPlayerCardNodeComparator(hand));
		
		// Only the last card in sorted order is flagged, and an empty group flags nothing.
		SceneNode lastNode = playerCardNodes.isEmpty() ? null : playerCardNodes.get(playerCardNodes.size() - 1);		
		
		int nodeId = 0;
		for (SceneNode node : playerCardNodes)
		{
			GraphicsCard card = (GraphicsCard)node.getSceneObjects().get(0);
			card.setLastCard(node == lastNode);
			
			SceneNode parentNode = node.getParent();
			
			List<EndPropertyAnimationDesc> animDescs = Arrays.asList(
					new EndPropertyAnimationDesc(node, "zPos", (float)nodeId * 0.001f, 0.5f, -1.0f),
					new EndPropertyAnimationDesc(parentNode, "rollAngle", rollAngle, 0.5f, -1.0f),
					new EndPropertyAnimationDesc(node, "xPos", 0.0f, 0.2f, -1.0f),
					new EndPropertyAnimationDesc(node, "yPos", getCardFanRadius(), 0.2f, -1.0f)
					);
			List<Animation> anims = scene.submitAnimations(animDescs);
					
			for (Animation anim : anims)
			{
				aggregateAnim.add(anim);
			}
			
			rollAngle -= angleInBetween;
			nodeId++;
		}			
		
		return aggregateAnim;
	}

	/**
	 * Orders trump first, then the other effective suits by ascending intValue, and within one
	 * suit the card that wins under cardBeatsCard comes first. Suits come from
	 * EuchreUtils.effectiveSuit, so the comparison depends on the hand's current trump suit.
	 */
	protected Comparator<SceneNode> getPlayerCardNodeComparator(EuchreHand hand)
	{
		return new Comparator<SceneNode>()
		{
			@Override
			public int compare(SceneNode o1, SceneNode o2)
			{
				GraphicsCard card1 = (GraphicsCard)o1.getSceneObjects().get(0);
				GraphicsCard card2 = (GraphicsCard)o2.getSceneObjects().get(0);
				
				Card c1 = card1.getCard();
				Card c2 = card2.getCard();
				
				if (c1.equals(c2))
				{
					return 0;
				}
				
				Suit effectiveSuit1 = EuchreUtils.effectiveSuit(c1, hand.getTrumpSuit());
				Suit effectiveSuit2 = EuchreUtils.effectiveSuit(c2, hand.getTrumpSuit());
				
				if (effectiveSuit1 != effectiveSuit2)
				{
					if (effectiveSuit1 == hand.getTrumpSuit())
					{
						return -1;
					}
					else if (effectiveSuit2 == hand.getTrumpSuit())
					{
						return 1;
					}
					
					if (effectiveSuit1.intValue() > effectiveSuit2.intValue())
					{
						return 1;
					}
					else
					{
						return -1;
					}
				}
				else
				{
					// Two different cards of one effective suit never tie, so the order within a
					// suit is fixed by which one wins.
					if (EuchreUtils.cardBeatsCard(c1, c2, hand.getTrumpSuit()))
					{
						return -1;
					}
					else
					{
						return 1;
					}
				}
			}
		};
	}
	
	@Override
	protected void sortLocalPlayerCardNodes(List<SceneNode> nodes, CardGameHand cgHand)
	{
		EuchreHand hand = (EuchreHand)cgHand;
		
		Collections.sort(nodes, getPlayerCardNodeComparator(hand));
	}	
	
	@Override
	public int getCardCountInFullHand()
	{
		return 5;
	}
}
