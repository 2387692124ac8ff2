/*
 * Builds a JSON unarchiver whose object factory turns the tags "EuchreUIHumanPlayer",
 * "EuchreAIPersonality" and "EuchreAIPersonalityPlayer" into new instances of those classes and
 * hands every other tag to the Euchre keyed object factory it extends.
 */
package com.ixdaria.euchre.json;

import com.ixdaria.cardgame.euchre.EuchreKeyedObjectFactory;
import com.ixdaria.euchre.aipersonalities.EuchreAIPersonality;
import com.ixdaria.euchre.aipersonalities.EuchreAIPersonalityPlayer;
import com.ixdaria.euchre.cardgame.ui.EuchreUIHumanPlayer;
import com.ixdaria.json.JsonUnarchiver;

public class EuchreJsonUnarchiver extends JsonUnarchiver
{
    public EuchreJsonUnarchiver()
    {
        setObjectFactory(new EuchreKeyedObjectFactory()
        {
            public <T> T createObject(String objectTag)
            {
                // Tags are compared exactly with equals, so case matters, and a null tag would
                // throw here before reaching the parent factory.
                if (objectTag.equals("EuchreUIHumanPlayer"))
                    return (T)new EuchreUIHumanPlayer();
                else if (objectTag.equals("EuchreAIPersonality"))
                    return (T)new EuchreAIPersonality();
                else if (objectTag.equals("EuchreAIPersonalityPlayer"))
                    return (T)new EuchreAIPersonalityPlayer();
                else
                    return super.createObject(objectTag);
            };
        });
    }
}
