package com.pelvaro.hdx.client.session;

/**
 * A module the stack knows by its simple class name, and whether its package's CanLoad class must
 * approve it.
 */
final class ModuleDescriptor {

    final String className;

    final boolean needsCanLoad;

    ModuleDescriptor(String className, boolean needsCanLoad) {
        this.className = className;
        this.needsCanLoad = needsCanLoad;
    }
}
