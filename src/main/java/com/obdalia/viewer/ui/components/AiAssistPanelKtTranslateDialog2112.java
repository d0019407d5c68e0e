package com.obdalia.viewer.ui.components;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

final class AiAssistPanelKtTranslateDialog2112 implements Function3 {
    final String name;

    AiAssistPanelKtTranslateDialog2112(String name) {
        this.name = name;
    }

    @Override // kotlin.jvm.functions.Function3
    public Object invoke(Object scope, Object composer, Object changed) {
        invoke((RowScope) scope, (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(RowScope rowScope, Composer composer, int changed) {
        // A value of 16 under mask 0x11 leaves the lowest bit clear. When the composer is also
        // skipping, the previously shown name is kept and nothing is redrawn.
        if ((changed & 0x11) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-360596856, changed, -1,
                        "com.obdalia.viewer.ui.components.TranslateDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AiAssistPanel.kt:378)");
            }
            // The name fills the full row width. The field is final, so showing another name needs
            // a new instance.
            TextKt.Text__4IGK_g(this.name, SizeKt.fillMaxWidth$default((Modifier) Modifier.Companion, 0.0F, 1, null),
                    0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 48, 0,
                    131068);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }
}
