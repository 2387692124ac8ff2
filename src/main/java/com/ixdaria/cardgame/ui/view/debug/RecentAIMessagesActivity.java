/*
 * Builds the body text of a debug screen from the AI personality notification processor's debug
 * messages, listing the newest message first; the processor arrives through its setter, which the
 * constructor asks the dependency injector to call.
 */
package com.ixdaria.cardgame.ui.view.debug;

import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityNotificationProcessor;
import com.ixdaria.cardgame.ui.view.DebugTextActivity;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class RecentAIMessagesActivity extends DebugTextActivity {

    AIPersonalityNotificationProcessor<?> aiPersonalityNotificationProcessor;

    public RecentAIMessagesActivity() {
        // The injector calls setAiPersonalityNotificationProcessor right away if the processor is
        // already registered, or later when it registers; getBodyText needs the field to be set by
        // then.
        DependencyInjector.requestInjection(this, AIPersonalityNotificationProcessor.class.getSimpleName(), "aiPersonalityNotificationProcessor");
    }

    @Override
    protected String getBodyText() {
        // Copies into a new list so that reversing leaves the processor's own list untouched; for
        // messages [a, b, c] the result is "c", a blank line, "b", a blank line, "a".
        List<Object> messages = new ArrayList<>(aiPersonalityNotificationProcessor.debugMessages);
        Collections.reverse(messages);

        return messages
                .stream()
                .map(message -> message.toString())
                .collect(Collectors.joining("\n\n"));
    }

    public void setAiPersonalityNotificationProcessor(AIPersonalityNotificationProcessor<?> aiPersonalityNotificationProcessor) {
        this.aiPersonalityNotificationProcessor = aiPersonalityNotificationProcessor;
    }
}
