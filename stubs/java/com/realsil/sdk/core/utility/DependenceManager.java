/*
 * Stand-in for Realsil's core library dependence list (com.realsil.sdk.core, not served by any
 * registry): the members this project calls. It lists the libraries this build links.
 */
package com.realsil.sdk.core.utility;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DependenceManager {
    private static final DependenceManager INSTANCE = new DependenceManager();

    private final Map<String, DependenceLib> libMap = new LinkedHashMap<>();

    private DependenceManager() {
        add(new DependenceLib("com.android.support", "appcompat-v7", "28.0.0"));
        add(new DependenceLib("com.android.support", "recyclerview-v7", "28.0.0"));
        add(new DependenceLib("com.android.support", "support-v4", "28.0.0"));
        add(new DependenceLib("org.apache.commons", "commons-lang3", "3.17.0"));
    }

    public static DependenceManager getInstance() {
        return INSTANCE;
    }

    /** Keyed by "groupId:artifactId", in the order above. */
    public Map<String, DependenceLib> getLibMap() {
        return Collections.unmodifiableMap(libMap);
    }

    private void add(DependenceLib lib) {
        libMap.put(lib.groupId + ":" + lib.artifactId, lib);
    }

    public static final class DependenceLib {
        public final String groupId;
        public final String artifactId;
        public final String version;

        public DependenceLib(String groupId, String artifactId, String version) {
            this.groupId = groupId;
            this.artifactId = artifactId;
            this.version = version;
        }
    }
}
