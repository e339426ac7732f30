package com.realsil.sdk.support.utilities;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class LocaleManager {
    /**
     * Languages that have an html-&lt;language&gt; folder in the assets.
     */
    private static final List<String> ASSET_LANGUAGES = Arrays.asList("en");
    private static final String DEFAULT_ASSET_LANGUAGE = "en";

    private LocaleManager() {
    }

    /**
     * The asset language folder suffix for the current locale, or the default one when no folder
     * ships for that language.
     */
    public static String getTranslatedAssetLanguage() {
        String language = Locale.getDefault().getLanguage();
        if (ASSET_LANGUAGES.contains(language)) {
            return language;
        }
        return DEFAULT_ASSET_LANGUAGE;
    }
}
