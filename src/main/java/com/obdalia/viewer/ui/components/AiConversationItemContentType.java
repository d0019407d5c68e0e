/*
 * Turns a function of a list item into a function of an index, as LazyColumn's items(count)
 * expects. invoke(i) fetches items[i] and passes it to the wrapped function.
 */
package com.obdalia.viewer.ui.components;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class AiConversationItemContentType extends Lambda implements Function1 {
    final Function1 contentType;
    final List items;

    public AiConversationItemContentType(Function1 contentType, List items) {
        super(1);
        this.contentType = contentType;
        this.items = items;
    }

    @Override
    public Object invoke(Object index) {
        return invoke(((Number) index).intValue());
    }

    public final Object invoke(int i) {
        // An index outside the list throws from List.get.
        return this.contentType.invoke(this.items.get(i));
    }
}
