/*
 * Colors a suit may have: black, red or none.
 */
package com.ixdaria.cardgame;

public enum SuitColor {
    Black,
    Red,
    None
}
