package com.ixdaria.cardgame;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;
import com.ixdaria.games.state.PlayerPosition;

import java.util.List;

/**
 * A seat at the table. Players are compared by identity.
 */
public abstract class Player implements Codable {
    private String name;
    private PlayerPosition position;
    private boolean ai;

    /**
     * Asks the player to choose one of the actions; the choice comes back through
     * game.playAction, now or later.
     */
    public abstract void makePlayInGame(CardGame<?, ?> game, List<Action> actions);

    /**
     * Where this player sits as seen by the viewer, e.g. West seen from South is Left.
     */
    public RelativePlayerPosition getPositionRelativeToPlayer(Player viewer) {
        return RelativePlayerPosition.positionRelativeToPosition(position, viewer.getPosition());
    }

    public String getPositionStringRelativeToPlayer(Player viewer) {
        return getPositionRelativeToPlayer(viewer).name();
    }

    @Override
    public void initializeWithCoder(Coder coder) {
        name = coder.decodeObject("name");
        if (coder.containsKey("position")) {
            position = coder.decodeEnum("position", PlayerPosition.class);
        }
        ai = coder.decodeBoolean("ai");
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        coder.encodeObject("name", name);
        coder.encodeEnum("position", position);
        coder.encodeBoolean("ai", ai);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PlayerPosition getPosition() {
        return position;
    }

    public void setPosition(PlayerPosition position) {
        this.position = position;
    }

    public boolean isAi() {
        return ai;
    }

    public void setAi(boolean ai) {
        this.ai = ai;
    }

    @Override
    public String toString() {
        return String.format("%s(name=%s, position=%s)", getClass().getSimpleName(), name, position);
    }
}
