package com.base.common;

/**
 * An app that takes shared pictures.
 */
public class ShareAppInfo {
    public String packageName;
}
