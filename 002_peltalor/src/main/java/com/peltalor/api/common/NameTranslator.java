package com.peltalor.api.common;

/**
 * The names a session shows for the host's names. The host's names are shown as they are, so the
 * session's translator holds no translations.
 */
public class NameTranslator {
}
