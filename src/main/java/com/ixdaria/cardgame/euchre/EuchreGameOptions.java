package com.ixdaria.cardgame.euchre;

import com.ixdaria.cardgame.CardGameOptions;
import com.ixdaria.coding.Coder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The house rules: stick the dealer (the dealer may not pass in the call round) and the Canadian
 * loner (the dealer's partner who orders up plays alone).
 */
public class EuchreGameOptions extends CardGameOptions {
    private boolean stickTheDealer;
    private boolean canadianLoner;

    public EuchreGameOptions() {
        super();
    }

    /**
     * Reads "stickTheDealer" and "canadianLoner" as numbers 0/1, as the server sends them.
     */
    public EuchreGameOptions(Map<String, Object> options) {
        super(options);

        stickTheDealer = booleanValue(options.get("stickTheDealer"), false);
        canadianLoner = booleanValue(options.get("canadianLoner"), false);
    }

    public static Collection<String> clientSupportedOptions() {
        return Arrays.asList("stickTheDealer", "canadianLoner");
    }

    public boolean isStickTheDealer() {
        return stickTheDealer;
    }

    public void setStickTheDealer(boolean stickTheDealer) {
        this.stickTheDealer = stickTheDealer;
    }

    public boolean isCanadianLoner() {
        return canadianLoner;
    }

    public void setCanadianLoner(boolean canadianLoner) {
        this.canadianLoner = canadianLoner;
    }

    @Override
    public void initializeWithCoder(Coder coder) {
        super.initializeWithCoder(coder);

        if (coder.containsKey("stickTheDealer")) {
            stickTheDealer = coder.decodeBoolean("stickTheDealer");
        }
        if (coder.containsKey("canadianLoner")) {
            canadianLoner = coder.decodeBoolean("canadianLoner");
        }
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        super.encodeWithCoder(coder);

        coder.encodeBoolean("stickTheDealer", stickTheDealer);
        coder.encodeBoolean("canadianLoner", canadianLoner);
    }

    /**
     * The table description, e.g. "Stick the dealer, Canadian loner".
     */
    @Override
    public String toString() {
        List<String> rules = new ArrayList<>();

        if (stickTheDealer) {
            rules.add("Stick the dealer");
        }
        if (canadianLoner) {
            rules.add("Canadian loner");
        }

        return rules.isEmpty() ? "Standard rules" : String.join(", ", rules);
    }
}
