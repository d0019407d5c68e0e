package com.obdalia.viewer.ui.components;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class AiConversationNoKey extends Lambda implements Function1 {
    public static final AiConversationNoKey INSTANCE = new AiConversationNoKey();

    public AiConversationNoKey() {
        super(1);
    }

    @Override // kotlin.jvm.functions.Function1
    public final Void invoke(Object item) {
        return null;
    }
}
