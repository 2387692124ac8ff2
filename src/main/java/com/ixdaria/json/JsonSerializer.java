/*
 * Turns JSON text back into an object by building a new JsonUnarchiver for each call, handing it
 * the configured object factory and delegate, parsing the text, then decoding the root. Only those
 * two collaborators carry over between calls, passed on as set, including null.
 */
package com.ixdaria.json;

import com.janoside.factory.KeyedObjectFactory;

/**
 * Reads an object graph written by JsonArchiver, such as a game state sent by the server.
 */
public class JsonSerializer {
    private KeyedObjectFactory objectFactory;
    private JsonUnarchiverDelegate jsonUnarchiverDelegate;

    public Object deserialize(String json) {
        JsonUnarchiver unarchiver = new JsonUnarchiver();
        unarchiver.setObjectFactory(objectFactory);
        unarchiver.setDelegate(jsonUnarchiverDelegate);
        unarchiver.parseJson(json);

        return unarchiver.decodeRootObject();
    }

    public void setObjectFactory(KeyedObjectFactory objectFactory) {
        this.objectFactory = objectFactory;
    }

    public void setJsonUnarchiverDelegate(JsonUnarchiverDelegate jsonUnarchiverDelegate) {
        this.jsonUnarchiverDelegate = jsonUnarchiverDelegate;
    }
}
