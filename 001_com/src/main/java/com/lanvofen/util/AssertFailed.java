/*
 * Unchecked exception that Debug.assertTrue logs when an enabled assertion fails.
 */
package com.lanvofen.util;

public final class AssertFailed extends RuntimeException
{
}
