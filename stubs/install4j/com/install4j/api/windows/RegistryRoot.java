/*
 * Stand-in for install4j's RegistryRoot (install4j's API is served by no registry here, and these
 * machines have no Windows registry). Only the root that the licence library calls.
 */
package com.install4j.api.windows;

public enum RegistryRoot {
    HKEY_LOCAL_MACHINE
}
