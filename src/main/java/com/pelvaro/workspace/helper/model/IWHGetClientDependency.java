package com.pelvaro.workspace.helper.model;

/**
 * Handed in by the host app when the helper starts; gives the helper its client dependency.
 */
public interface IWHGetClientDependency {
    IWHClientDependency getWHGetClientDependency();
}
