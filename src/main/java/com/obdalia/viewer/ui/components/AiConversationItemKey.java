/*
 * Turns a list index into the key for that row. It fetches the element at that index from the
 * captured items and applies the captured key function to it.
 */
package com.obdalia.viewer.ui.components;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class AiConversationItemKey extends Lambda implements Function1 {
    final Function1 key;
    final List items;

    public AiConversationItemKey(Function1 key, List items) {
        super(1);
        this.key = key;
        this.items = items;
    }

    @Override
    public Object invoke(Object index) {
        // The boxed index is unboxed and handed to the int overload.
        return invoke(((Number) index).intValue());
    }

    public final Object invoke(int i) {
        return this.key.invoke(this.items.get(i));
    }
}
