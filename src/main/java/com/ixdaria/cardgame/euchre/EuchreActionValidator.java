/*
 * Euchre validator that adds no behavior to CardGameActionValidator.
 */
package com.ixdaria.cardgame.euchre;

import com.ixdaria.cardgame.CardGameActionValidator;

public class EuchreActionValidator extends CardGameActionValidator<EuchreGame> {

    public EuchreActionValidator() {
        // Nothing to do
    }
}
