/*
 * Draws one row of a lazy list of AiMessage values: it reads the message at the given index from
 * the captured list and passes it to AiAssistPanelKt.AiMessageBubble inside a replace group. The
 * boxed four-argument invoke unboxes the index and change flags and hands them to the typed
 * overload. That overload first builds a dirty mask from whether the scope and index changed, so
 * an unchanged row can be skipped.
 */
package com.obdalia.viewer.ui.components;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.obdalia.viewer.data.model.AiMessage;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

public final class AiConversationItemContent extends Lambda implements Function4 {
    final List items;

    public AiConversationItemContent(List items) {
        super(4);
        this.items = items;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer,
                ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope lazyItemScope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty;
        // If the caller left the bits under mask 6 clear, the composer decides: 4 when the scope
        // changed, 2 when not. The index gets 32 or 16 the same way.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(lazyItemScope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // Example: changed 128 with neither argument changed gives dirty 128|2|16 = 146, which
        // passes the skip test below.
        if ((changed & 48) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Neither the scope nor the index changed, so the item can be skipped
        if ((dirty & 147) == 146 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        AiMessage aiMessage = (AiMessage) this.items.get(index);
        composer.startReplaceGroup(-815529069);
        AiAssistPanelKt.AiMessageBubble(aiMessage, composer, 0);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
