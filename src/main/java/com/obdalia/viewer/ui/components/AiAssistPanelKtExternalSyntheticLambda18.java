package com.obdalia.viewer.ui.components;

import com.obdalia.viewer.viewmodel.AiAssistViewModel;

import kotlin.jvm.functions.Function0;

/**
 * Holds the view model and four values fixed at construction, so every invoke sees the same
 * arguments.
 */
public final class AiAssistPanelKtExternalSyntheticLambda18 implements Function0 {
    public final AiAssistViewModel viewModel;
    public final String text;
    public final int index;
    public final String firstText;
    public final String secondText;

    public AiAssistPanelKtExternalSyntheticLambda18(AiAssistViewModel viewModel, String text, int index,
            String firstText, String secondText) {
        this.viewModel = viewModel;
        this.text = text;
        this.index = index;
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Forwards the captured values unchanged and in constructor order; each call repeats the
        // same work with the same inputs.
        return AiAssistPanelKt.$r8$lambda$L6IrrS8GIllOt3RG_esrUtDb_wg(this.viewModel, this.text, this.index,
                this.firstText, this.secondText);
    }
}
