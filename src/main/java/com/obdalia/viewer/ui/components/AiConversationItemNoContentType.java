/*
 * Returns null as the content type for every item, whatever the argument. One stateless instance
 * is shared through INSTANCE.
 */
package com.obdalia.viewer.ui.components;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class AiConversationItemNoContentType extends Lambda implements Function1 {
    /**
     * Holds no state, so a single shared object is enough.
     */
    public static final AiConversationItemNoContentType INSTANCE = new AiConversationItemNoContentType();

    public AiConversationItemNoContentType() {
        super(1);
    }

    @Override
    public final Void invoke(Object item) {
        return null;
    }
}
