package com.obdalia.viewer.ui.components;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class AiConversationKeyLambda extends Lambda implements Function1 {
    final Function1 function;
    final List list;

    public AiConversationKeyLambda(Function1 function, List list) {
        super(1);
        this.function = function;
        this.list = list;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object index) {
        return invoke(((Number) index).intValue());
    }

    /**
     * Turns a list position into a key. An index outside the list throws from List.get before the
     * key function runs.
     */
    public final Object invoke(int i) {
        Function1 keyFunction = this.function;
        Object item = this.list.get(i);
        return keyFunction.invoke(item);
    }
}
