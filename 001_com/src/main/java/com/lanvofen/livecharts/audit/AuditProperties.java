/*
 * Audit session store that adds nothing to LCSessionProperties.
 */
package com.lanvofen.livecharts.audit;

import com.lanvofen.util.struct.LCSessionProperties;

final class AuditProperties extends LCSessionProperties {

}
