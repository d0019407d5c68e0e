/*
 * Gives the key for a row by index. It applies the captured key function to the element at that
 * index in the captured items.
 */
package com.obdalia.viewer.ui.components;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class GroupMessageListItemKey extends Lambda implements Function1 {
    final Function1 key;
    final List items;

    public GroupMessageListItemKey(Function1 key, List items) {
        super(1);
        this.key = key;
        this.items = items;
    }

    @Override
    public Object invoke(Object index) {
        return invoke(((Number) index).intValue());
    }

    public final Object invoke(int i) {
        // The result is whatever the key function returns for that element.
        return this.key.invoke(this.items.get(i));
    }
}
